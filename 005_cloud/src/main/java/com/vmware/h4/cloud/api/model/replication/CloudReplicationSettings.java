/*
 * Holds the settings for creating or changing a replication that involves a cloud site, as an
 * immutable value read from JSON through the annotated constructor. That constructor fills
 * defaults for omitted optional values. The Optional-based constructor and the with-methods all
 * route through it, so every instance gets the same defaults. The with-methods copy every field,
 * replace only the ones they name and leave the original object untouched. equals, hashCode and
 * toString all cover the same twelve fields.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.api.replication.TargetDiskType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@ApiModel(description = "Represents the settings required to configure a replication that involves a VCDA Cloud site.")
public class CloudReplicationSettings {

    @ApiModelProperty("The source location of the replication.")
    @NotNull
    public final ReplicationSource source;

    @ApiModelProperty("The destination location of the replication.")
    @NotNull
    @Valid
    public final ReplicationDestination destination;

    @ApiModelProperty(value = "The description of the replication.", example = "new description")
    public final String description;

    /**
     * Stored exactly as given; this class applies no range check and no default to it.
     */
    @ApiModelProperty(value = "Recovery point objective in minutes - if empty/omitted no change will be applied.", example = "15")
    @NotNull
    public final int rpo;

    @ApiModelProperty(value = "What LWD traffic mode is supported. Can be PLAIN, ENCRYPTED or ENCRYPTED_COMPRESSED.", example = "ENCRYPTED_COMPRESSED")
    public final LwdConnectionType dataConnectionType;

    @ApiModelProperty(value = "Replicated image guest quiescing - if empty/omitted no change will be applied.", example = "true")
    public final Boolean quiesced;

    @ApiModelProperty("Replication instance retention policy - how many instances for what time to retain.")
    @NotNull
    public final RetentionPolicy retentionPolicy;

    /**
     * Stays null when omitted, because the constructor applies no default to it, unlike the other
     * optional settings.
     */
    @ApiModelProperty(value = "Optional type of virtual disks created on DR site. Possible values are: [THIN, PREALLOCATED, PREALLOCATED_ZEROS]. Default value is:THIN", example = "THIN")
    public final TargetDiskType targetDiskType;

    /**
     * Read as epoch milliseconds; the constructor stores 0 when the caller supplies none.
     */
    @ApiModelProperty(value = "Replication initial sync time. If in the past, 0 or negative, the sync will not be delayed. The time is specified as " +
            "the difference, measured in milliseconds, between the current time and midnight, January 1, 1970 UTC", example = "0")
    public final long initialSyncTime;

    /**
     * Primitive field; a missing or null JSON value becomes false in the constructor.
     */
    @ApiModelProperty(value = "Whether the replication is actually a migration.", example = "false")
    public final boolean isMigration;

    /**
     * Set from the profile's id by withSlaProfile; always null when built through the
     * Optional-based constructor.
     */
    @ApiModelProperty(value = "The SLA Profile to use instead of the custom rpo/dataConnectionType/retentionPolicy settings", example = "e137ef16-010a-4cc8-9121-53985cb67c5b")
    @Since("4")
    public final String slaProfileId;

    @ApiModelProperty(value = "Replication settings specific to vApp template replications.", hidden = true)
    @Since("4.6")
    public final TemplateSettings templateSettings;

    /**
     * Turns null inputs into defaults: dataConnectionType becomes ENCRYPTED_COMPRESSED, quiesced
     * becomes true, retentionPolicy gets an empty list, initialSyncTime becomes 0 and isMigration
     * becomes false. For example, JSON with only source, destination and rpo 15 yields quiesced
     * true and initialSyncTime 0, while description, targetDiskType, slaProfileId and
     * templateSettings stay null. The Long and Boolean parameters are boxed so the code can tell
     * an omitted value from a supplied one before it stores the primitive fields.
     */
    @JsonCreator
    public CloudReplicationSettings(
            @JsonProperty("source") ReplicationSource source,
            @JsonProperty("destination") ReplicationDestination destination,
            @JsonProperty("description") String description,
            @JsonProperty("rpo") int rpo,
            @JsonProperty("dataConnectionType") LwdConnectionType dataConnectionType,
            @JsonProperty("quiesced") Boolean quiesced,
            @JsonProperty("retentionPolicy") RetentionPolicy retentionPolicy,
            @JsonProperty("targetDiskType") TargetDiskType targetDiskType,
            @JsonProperty("initialSyncTime") Long initialSyncTime,
            @JsonProperty("isMigration") Boolean isMigration,
            @JsonProperty("slaProfileId") String slaProfileId,
            @JsonProperty("templateSettings") TemplateSettings templateSettings) {
        this.source = source;
        this.destination = destination;
        this.description = description;
        this.rpo = rpo;
        this.dataConnectionType = dataConnectionType != null ? dataConnectionType : LwdConnectionType.ENCRYPTED_COMPRESSED;
        this.quiesced = quiesced != null ? quiesced : true;
        this.retentionPolicy = retentionPolicy != null ? retentionPolicy : new RetentionPolicy(Collections.emptyList());
        this.targetDiskType = targetDiskType;
        this.initialSyncTime = initialSyncTime != null ? initialSyncTime : 0L;
        this.isMigration = isMigration != null ? isMigration : false;
        this.slaProfileId = slaProfileId;
        this.templateSettings = templateSettings;
    }

    /**
     * Convenience form for code callers. Each Optional must itself be non-null, since orElse is
     * called on it. Its orElse(true) and orElse(false) match the main constructor's defaults, so
     * an empty Optional gives the same result as a null JSON value. It always leaves slaProfileId
     * and templateSettings null.
     */
    public CloudReplicationSettings(ReplicationSource source, ReplicationDestination destination, Optional<String> description, int rpo,
                                    Optional<LwdConnectionType> dataConnectionType, Optional<Boolean> quiesced,
                                    Optional<RetentionPolicy> retentionPolicy, Optional<TargetDiskType> targetDiskType,
                                    Optional<Long> initialSyncTime, Optional<Boolean> isMigration) {
        this(source, destination, description.orElse(null), rpo, dataConnectionType.orElse(null),
                quiesced.orElse(true), retentionPolicy.orElse(null), targetDiskType.orElse(null),
                initialSyncTime.orElse(null), isMigration.orElse(false), null, null);
    }

    /**
     * Copies every field and swaps in the new source. The fields already hold their defaulted
     * values, so sending them back through the constructor leaves them unchanged.
     */
    public CloudReplicationSettings withSource(ReplicationSource source) {
        return new CloudReplicationSettings(source, destination, description, rpo, dataConnectionType, quiesced, retentionPolicy, targetDiskType,
                initialSyncTime, isMigration, slaProfileId, templateSettings);
    }

    /**
     * Same copy-and-replace pattern as withSource, applied to the destination only.
     */
    public CloudReplicationSettings withDestination(ReplicationDestination destination) {
        return new CloudReplicationSettings(source, destination, description, rpo, dataConnectionType, quiesced, retentionPolicy, targetDiskType,
                initialSyncTime, isMigration, slaProfileId, templateSettings);
    }

    /**
     * Takes rpo, dataConnectionType, quiesced and retentionPolicy from the profile, records
     * slaProfile.id as slaProfileId and uses the given initialSyncTime. source, destination,
     * description, targetDiskType, isMigration and templateSettings carry over unchanged.
     * slaProfile must not be null. If the profile's connection type or retention policy is null,
     * the main constructor's defaults apply.
     */
    public CloudReplicationSettings withSlaProfile(SlaProfile slaProfile, long initialSyncTime) {
        return new CloudReplicationSettings(source, destination, description, slaProfile.rpo, slaProfile.dataConnectionType, slaProfile.quiesced,
                slaProfile.retentionPolicy, targetDiskType, initialSyncTime, isMigration, slaProfile.id, templateSettings);
    }

    /**
     * Compares all twelve fields: enums by identity, primitives by value and the rest null-safely.
     * The set of fields matches the one hashed in hashCode, which keeps the two methods
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CloudReplicationSettings that = (CloudReplicationSettings) o;
        return rpo == that.rpo &&
                Objects.equals(source, that.source) &&
                Objects.equals(destination, that.destination) &&
                Objects.equals(description, that.description) &&
                dataConnectionType == that.dataConnectionType &&
                Objects.equals(quiesced, that.quiesced) &&
                Objects.equals(retentionPolicy, that.retentionPolicy) &&
                targetDiskType == that.targetDiskType &&
                initialSyncTime == that.initialSyncTime &&
                isMigration == that.isMigration &&
                Objects.equals(slaProfileId, that.slaProfileId) &&
                Objects.equals(templateSettings, that.templateSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, destination, description, rpo, dataConnectionType, quiesced, retentionPolicy, targetDiskType,
                initialSyncTime, isMigration, slaProfileId, templateSettings);
    }

    /**
     * Quotes the description, slaProfileId and templateSettings values; the other fields print
     * bare.
     */
    @Override
    public String toString() {
        return "CloudReplicationSettings{" +
                "source=" + source +
                ", destination=" + destination +
                ", description='" + description + '\'' +
                ", rpo=" + rpo +
                ", dataConnectionType=" + dataConnectionType +
                ", quiesced=" + quiesced +
                ", retentionPolicy=" + retentionPolicy +
                ", targetDiskType=" + targetDiskType +
                ", initialSyncTime=" + initialSyncTime +
                ", isMigration=" + isMigration +
                ", slaProfileId='" + slaProfileId + '\'' +
                ", templateSettings='" + templateSettings  + '\'' +
                '}';
    }
}
