/*
 * Immutable SLA profile carried over the API. It holds an RPO, a data connection type, a quiesce
 * flag, a retention policy and an initial sync time, plus two usage counters. Jackson builds it
 * through the annotated constructor, which also guarantees a non-null retention policy, and
 * withInitialSyncTime derives a copy with one value changed. Three preset tiers are provided as
 * constants, and equals and hashCode cover all ten fields, counters included.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.api.replication.RetentionRule;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4")
@ApiModel(description = "Represents the SLA profile for a replication.")
public class SlaProfile {

    /**
     * The presets differ only in id, names, rpo (30, 120, 240) and retention rules. All three use
     * an encrypted connection, no quiescing, initial sync time 0, and -1 for both orgs and
     * replications. The rule arguments here are 14 and 24 * 60 = 1440.
     */
    public final static SlaProfile GOLD_PROFILE =
            new SlaProfile("gold", "Gold", "High-tier service level", 30, LwdConnectionType.ENCRYPTED, false,
                           new RetentionPolicy(Arrays.asList(new RetentionRule(14, 24 * 60))), 0L, -1, -1);

    /**
     * Same shape as gold, with rpo 120 and a single rule built from 7 and 1440.
     */
    public final static SlaProfile SILVER_PROFILE =
            new SlaProfile("silver", "Silver", "Mid-tier service level", 120, LwdConnectionType.ENCRYPTED, false,
                           new RetentionPolicy(Arrays.asList(new RetentionRule(7, 24 * 60))), 0L, -1, -1);

    /**
     * Passes an empty rule list, so this tier's retention policy holds no rules at all.
     */
    public final static SlaProfile BRONZE_PROFILE =
            new SlaProfile("bronze", "Bronze", "Low-tier service level", 240, LwdConnectionType.ENCRYPTED, false,
                           new RetentionPolicy(Arrays.asList()), 0L, -1, -1);

    @ApiModelProperty(value = "Unique UUID of the profile.", example = "895f916a-6c11-4366-965d-19e9c75f7c9e")
    public final String id;

    @ApiModelProperty(value = "User-friendly label.", example = "Bronze")
    public final String displayName;

    @Since("4.6")
    @ApiModelProperty(value = "Description for the SLA profile.", example = "Some description.")
    public final String description;

    @ApiModelProperty(value = "Replication recovery point objective of the profile.", example = "120")
    public final int rpo;

    @ApiModelProperty(value = "LWD traffic configuration of the profile.")
    public final LwdConnectionType dataConnectionType;

    @ApiModelProperty(value = "Defines whether quiesced is enabled for the profile or not.", example = "true")
    public final boolean quiesced;

    @ApiModelProperty(value = "The retention policy of the profile.")
    @NotNull
    public final RetentionPolicy retentionPolicy;

    @ApiModelProperty(value = "Replication initial sync time for the profile. If the initial sync time is 0, "
                              + "the sync will not be delayed.", example = "0")
    public final long initialSyncTime;

    @ApiModelProperty(value = "The number of organizations, which have this profile assigned.", example = "2")
    public final int orgs;

    @ApiModelProperty(value = "The number of replications created with this profile.", example = "1")
    public final int replications;

    @JsonCreator
    public SlaProfile(@JsonProperty("id") String id,
                      @JsonProperty("displayName") String displayName,
                      @JsonProperty("description") String description,
                      @JsonProperty("rpo") int rpo,
                      @JsonProperty("dataConnectionType") LwdConnectionType dataConnectionType,
                      @JsonProperty("quiesced") boolean quiesced,
                      @JsonProperty("retentionPolicy") RetentionPolicy retentionPolicy,
                      @JsonProperty("initialSyncTime") long initialSyncTime,
                      @JsonProperty("orgs") int orgs,
                      @JsonProperty("replications") int replications) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.rpo = rpo;
        this.dataConnectionType = dataConnectionType;
        this.quiesced = quiesced;
        // a missing retention policy is replaced by an empty one
        this.retentionPolicy = retentionPolicy != null ? retentionPolicy : new RetentionPolicy(Collections.emptyList());
        this.initialSyncTime = initialSyncTime;
        this.orgs = orgs;
        this.replications = replications;
    }

    /**
     * Copies every other field by reference, including the same RetentionPolicy object, which is
     * non-null so the constructor's substitution does not fire. For example,
     * GOLD_PROFILE.withInitialSyncTime(60) differs from GOLD_PROFILE only in initialSyncTime, so
     * the two are not equal, and the preset itself stays unchanged.
     */
    public SlaProfile withInitialSyncTime(long initialSyncTime) {
        return new SlaProfile(id, displayName, description, rpo, dataConnectionType, quiesced, retentionPolicy,
                              initialSyncTime, orgs, replications);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so profiles that match in settings but
        // differ in their orgs or replications counts compare and hash as different.
        return Objects.hash(id, displayName, description, rpo, dataConnectionType, quiesced, retentionPolicy,
                            initialSyncTime, orgs, replications);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SlaProfile that = (SlaProfile) o;

        // Objects.equals on the primitive fields autoboxes them and gives the same result as ==;
        // retentionPolicy is compared through its own equals.
        return Objects.equals(id, that.id) &&
                Objects.equals(displayName, that.displayName) &&
                Objects.equals(description, that.description) &&
                Objects.equals(rpo, that.rpo) &&
                Objects.equals(dataConnectionType, that.dataConnectionType) &&
                Objects.equals(quiesced, that.quiesced) &&
                Objects.equals(retentionPolicy, that.retentionPolicy) &&
                Objects.equals(initialSyncTime, that.initialSyncTime) &&
                Objects.equals(orgs, that.orgs) &&
                Objects.equals(replications, that.replications);
    }

    @Override
    public String toString() {
        return "SlaProfile{" +
                "id='" + id + '\'' +
                ", displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", rpo=" + rpo +
                ", dataConnectionType=" + dataConnectionType +
                ", quiesced=" + quiesced +
                ", retentionPolicy=" + retentionPolicy +
                ", initialSyncTime=" + initialSyncTime +
                ", orgs=" + orgs +
                ", replications=" + replications +
                '}';
    }
}
