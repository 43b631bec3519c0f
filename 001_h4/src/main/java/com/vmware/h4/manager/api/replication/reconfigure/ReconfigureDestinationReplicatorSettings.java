/*
 * Immutable set of reconfiguration values for the destination side: RPO, data connection type,
 * retention policy, peer LWD settings, archive settings and a shadow VM id. Jackson builds it
 * through the creator, which maps an absent rpo to -1 and fills the peer LWD settings from the
 * destinationLwdSettings property. ReconfigureSettings.toReconfigureDestinationReplicatorSettings
 * also creates instances, passing null for the peer LWD settings. Equality and hashing cover all
 * six fields.
 */
package com.vmware.h4.manager.api.replication.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.lwd.LwdSettings;

import java.util.Objects;

import javax.validation.Valid;

public class ReconfigureDestinationReplicatorSettings {
    /**
     * Never null after construction; it holds -1 when no rpo was supplied, matching
     * ReconfigureSettings, where a negative RPO means no change.
     */
    public final Integer rpo;

    public final LwdConnectionType dataConnectionType;

    @Valid
    public final RetentionPolicy retentionPolicy;

    /**
     * Filled from the creator parameter bound to the destinationLwdSettings property, not from a
     * property named after this field.
     */
    public final LwdSettings peerLwdSettings;

    @Valid
    public final ArchiveSettings archiveSettings;

    @Since("4.6")
    public final String shadowVmId;

    @JsonCreator
    public ReconfigureDestinationReplicatorSettings(
            @JsonProperty("rpo")
            Integer rpo,

            @JsonProperty("dataConnectionType")
            LwdConnectionType dataConnectionType,

            @JsonProperty("retentionPolicy")
            RetentionPolicy retentionPolicy,

            @JsonProperty("destinationLwdSettings")
            LwdSettings destinationLwdSettings,

            @JsonProperty("archiveSettings")
            ArchiveSettings archiveSettings,

            @JsonProperty("shadowVmId")
            String shadowVmId) {
        // Example: JSON with no rpo gives -1, and an rpo of 15 is kept as 15.
        this.rpo = rpo == null ? -1 : rpo;
        this.dataConnectionType = dataConnectionType;
        this.retentionPolicy = retentionPolicy;
        this.peerLwdSettings = destinationLwdSettings;
        this.archiveSettings = archiveSettings;
        this.shadowVmId = shadowVmId;
    }

    @Override
    public String toString() {
        return "ReconfigureDestinationReplicatorSettings{" +
                "rpo=" + rpo +
                ", dataConnectionType=" + dataConnectionType +
                ", retentionPolicy=" + retentionPolicy +
                ", peerLwdSettings=" + peerLwdSettings +
                ", archiveSettings=" + archiveSettings +
                ", shadowVmId='" + shadowVmId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReconfigureDestinationReplicatorSettings that = (ReconfigureDestinationReplicatorSettings) o;
        // rpo is never null, but Objects.equals still compares the boxed Integers by value, which
        // == would not do for values outside the small cached range.
        return Objects.equals(rpo, that.rpo) &&
                dataConnectionType == that.dataConnectionType &&
                Objects.equals(retentionPolicy, that.retentionPolicy) &&
                Objects.equals(peerLwdSettings, that.peerLwdSettings) &&
                Objects.equals(archiveSettings, that.archiveSettings) &&
                Objects.equals(shadowVmId, that.shadowVmId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rpo, dataConnectionType, retentionPolicy, peerLwdSettings, archiveSettings, shadowVmId);
    }
}
