/*
 * Immutable request body for reconfiguring a replication. Per its property docs, null fields and a
 * negative rpo mean that the setting stays unchanged. Jackson builds it through the annotated
 * creator, and a second constructor takes Optionals and maps empty ones to those same no-change
 * values. withInitialSyncTime returns a copy with only that field replaced. The two conversion
 * methods split the request into the settings sent to the source replicator and to the destination
 * replicator, and each side receives only the fields it takes.
 */
package com.vmware.h4.manager.api.replication.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.replicator.api.ArchiveSettings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.Optional;

import javax.validation.Valid;

@Api("${reconfigure.settings.example}")
@ApiModel(description = "Settings which can be changed when reconfiguring the replication.")
public class ReconfigureSettings {
    @ApiModelProperty("New description of the replication")
    public final String description;

    /**
     * Boxed but never null after construction, because every path into the creator maps a missing
     * value to -1.
     */
    @ApiModelProperty("Optional value. When the provided value is less than 0, the RPO does not change.")
    public final Integer rpo;

    @ApiModelProperty("What LWD traffic mode is supported. " +
            "Passing null means no change will be made. Only 'ENCRYPTED' and 'ENCRYPTED_COMPRESSED' are currently supported.")
    public final LwdConnectionType dataConnectionType;

    @ApiModelProperty("Whether quiescing of the replication instances is supported. " +
            "Passing null means no change is to be made.")
    public final Boolean quiesced;

    @ApiModelProperty("How many instances we retain and at what intervals. " +
            "Passing null means no change will be made.")
    @Valid
    public final RetentionPolicy retentionPolicy;

    /**
     * Hidden from the generated API docs but still bound from JSON and forwarded only to the
     * destination replicator settings.
     */
    @ApiModelProperty(hidden = true)
    @Valid
    public final ArchiveSettings archiveSettings;

    @ApiModelProperty("The initial synchronization time of the replication. " +
            "The time is specified as the difference, measured in milliseconds, " +
            "between the current time and midnight, January 1, 1970 UTC. " +
            "When set in the past, as 0, or as a negative, then the synchronization starts immediately. " +
            "Passing null means no change is to be made.")
    @Since("4.3")
    public final Long initialSyncTime;

    /**
     * Hidden from the API docs; it is forwarded to the destination replicator settings and not to
     * the source side.
     */
    @ApiModelProperty(hidden = true)
    @Since("4.6")
    public final String shadowVmId;

    @JsonCreator
    public ReconfigureSettings(
            @JsonProperty("description")
            String description,

            @JsonProperty("rpo")
            Integer rpo,

            @JsonProperty("dataConnectionType")
            LwdConnectionType dataConnectionType,

            @JsonProperty("quiesced")
            Boolean quiesced,

            @JsonProperty("retentionPolicy")
            RetentionPolicy retentionPolicy,

            @JsonProperty("archiveSettings")
            ArchiveSettings archiveSettings,

            @JsonProperty("initialSyncTime")
            Long initialSyncTime,

            @JsonProperty("shadowVmId")
            String shadowVmId) {
        this.description = description;
        // Example: an omitted rpo becomes -1, a negative value that means no change, while 0 or 30
        // are kept as given.
        this.rpo = rpo == null ? -1 : rpo;
        this.dataConnectionType = dataConnectionType;
        this.quiesced = quiesced;
        this.retentionPolicy = retentionPolicy;
        this.archiveSettings = archiveSettings;
        this.initialSyncTime = initialSyncTime;
        this.shadowVmId = shadowVmId;
    }

    /**
     * Constructor for Java callers in which each empty Optional becomes null, except rpo, which
     * becomes -1. A null Optional reference itself fails with NullPointerException when orElse is
     * called on it.
     */
    public ReconfigureSettings(
            Optional<String> description,
            Optional<Integer> rpo,
            Optional<LwdConnectionType> dataConnectionType,
            Optional<Boolean> quiesced,
            Optional<RetentionPolicy> retentionPolicy,
            Optional<ArchiveSettings> archiveSettings,
            Optional<String> shadowVmId) {
        // initialSyncTime has no Optional parameter and is passed as null here, so callers that
        // need it set must chain withInitialSyncTime.
        this(description.orElse(null),
                rpo.orElse(-1),
                dataConnectionType.orElse(null),
                quiesced.orElse(null),
                retentionPolicy.orElse(null),
                archiveSettings.orElse(null),
                null,
                shadowVmId.orElse(null));
    }

    /**
     * Builds a new instance from all current fields plus the given sync time and leaves this
     * instance unchanged; rpo is already non-null, so the creator passes it through as is.
     */
    public ReconfigureSettings withInitialSyncTime(Long initialSyncTime) {
        return new ReconfigureSettings(
                description,
                rpo,
                dataConnectionType,
                quiesced,
                retentionPolicy,
                archiveSettings,
                initialSyncTime,
                shadowVmId);
    }

    /**
     * The source side receives only rpo, connection type and quiesced. Description, retention,
     * archive, initial sync time and shadow VM id are dropped, and the peer LWD settings are
     * passed as null.
     */
    public ReconfigureSourceReplicatorSettings toReconfigureSourceReplicatorSettings() {
        return new ReconfigureSourceReplicatorSettings(rpo, dataConnectionType, quiesced, null);
    }

    /**
     * The destination side receives rpo, connection type, retention, archive settings and shadow
     * VM id. Description, quiesced and initialSyncTime are not forwarded, and the peer LWD
     * settings are null.
     */
    public ReconfigureDestinationReplicatorSettings toReconfigureDestinationReplicatorSettings() {
        return new ReconfigureDestinationReplicatorSettings(rpo, dataConnectionType, retentionPolicy, null, archiveSettings, shadowVmId);
    }

    @Override
    public String toString() {
        return "ReconfigureSettings{" +
                "description='" + description + '\'' +
                ", rpo=" + rpo +
                ", dataConnectionType=" + dataConnectionType +
                ", quiesced=" + quiesced +
                ", retentionPolicy=" + retentionPolicy +
                ", archiveSettings=" + archiveSettings +
                ", initialSyncTime=" + initialSyncTime +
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

        ReconfigureSettings that = (ReconfigureSettings) o;
        // All eight fields take part, matching hashCode below; because dataConnectionType is an
        // enum, comparing it with == is correct and also works when either side is null.
        return Objects.equals(description, that.description) &&
                Objects.equals(rpo, that.rpo) &&
                dataConnectionType == that.dataConnectionType &&
                Objects.equals(quiesced, that.quiesced) &&
                Objects.equals(retentionPolicy, that.retentionPolicy) &&
                Objects.equals(archiveSettings, that.archiveSettings) &&
                Objects.equals(initialSyncTime, that.initialSyncTime) &&
                Objects.equals(shadowVmId, that.shadowVmId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, rpo, dataConnectionType, quiesced, retentionPolicy, archiveSettings, initialSyncTime, shadowVmId);
    }
}
