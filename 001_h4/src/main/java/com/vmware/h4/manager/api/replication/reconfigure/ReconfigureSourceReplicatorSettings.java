/*
 * Immutable reconfiguration values for the source-side replicator: RPO, data connection type,
 * quiescing flag and peer LWD settings. Jackson builds it through the creator, which replaces a
 * missing rpo with -1 and fills the peer settings from the destinationLwdSettings property.
 * ReconfigureSettings.toReconfigureSourceReplicatorSettings creates instances with the peer
 * settings left null. toString, equals and hashCode cover all four fields.
 */
package com.vmware.h4.manager.api.replication.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.replicator.api.lwd.LwdSettings;

import java.util.Objects;

public class ReconfigureSourceReplicatorSettings {
    public final Integer rpo;

    public final LwdConnectionType dataConnectionType;

    /**
     * Null is kept as null, which ReconfigureSettings documents as no change to quiescing.
     */
    public final Boolean quiesced;

    public final LwdSettings peerLwdSettings;

    @JsonCreator
    public ReconfigureSourceReplicatorSettings(
            @JsonProperty("rpo")
            Integer rpo,

            @JsonProperty("dataConnectionType")
            LwdConnectionType dataConnectionType,

            @JsonProperty("quiesced")
            Boolean quiesced,

            @JsonProperty("destinationLwdSettings")
            LwdSettings destinationLwdSettings) {
        // Uses the same -1 default as the destination settings, so both sides see the same rpo
        // value for one reconfigure request.
        this.rpo = rpo == null ? -1 : rpo;
        this.dataConnectionType = dataConnectionType;
        this.quiesced = quiesced;
        this.peerLwdSettings = destinationLwdSettings;
    }

    @Override
    public String toString() {
        return "ReconfigureSourceReplicatorSettings{" +
                "rpo=" + rpo +
                ", dataConnectionType=" + dataConnectionType +
                ", quiesced=" + quiesced +
                ", peerLwdSettings=" + peerLwdSettings +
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

        ReconfigureSourceReplicatorSettings that = (ReconfigureSourceReplicatorSettings) o;
        // Covers the same four fields as hashCode, so equal instances always hash alike.
        return Objects.equals(rpo, that.rpo) &&
                dataConnectionType == that.dataConnectionType &&
                Objects.equals(quiesced, that.quiesced) &&
                Objects.equals(peerLwdSettings, that.peerLwdSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rpo, dataConnectionType, quiesced, peerLwdSettings);
    }
}
