/*
 * Immutable replication policy exchanged over the API. Jackson builds instances through the
 * annotated constructor, and Swagger annotations describe the fields. The fields fall into three
 * groups: numeric limits (RPO floor, instance counts, incoming cap), per-direction permission
 * flags, and a data cap and org counter. The two allowAny helpers fold the flags into one answer
 * for each direction. equals and hashCode cover the same seventeen fields, including the org
 * count, so two policies with identical settings but different numbers of assigned orgs are not
 * equal.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Replication policy, which can be assigned to 1 or more VMware Cloud Director organizations.")
public class ReplicationPolicyInfo {
    /**
     * Arguments follow the constructor's parameter order, not the field order, so the third value
     * -1 is orgs and 15 is minRpo. The rest read as maxInstances 24, maxPinnedInstances 0,
     * maxIncoming -1 (unlimited per the field's note), incoming protections false, outgoing
     * protections false, outgoing on-prem protections true, incoming, outgoing and on-prem
     * outgoing migrations true, onpremDataCap 0, custom SLA settings true, notification
     * configuration true and advanced retention rules false. All fields are final and hold
     * immutable values, so this shared instance cannot change.
     */
    public final static ReplicationPolicyInfo DEFAULT_POLICY = new ReplicationPolicyInfo("default", "Default Policy", -1, 15, 24, 0, -1, false, false, true, true, true, true, 0L, true, true, false);

    @ApiModelProperty(
            value = "Unique policy id - for manually created policies this is a UUID. The default policy has a hard-coded id 'default'.",
            example = "1c82d607-5db5-46e5-a6f0-1823cc21e2f0"
    )
    public final String id;

    @ApiModelProperty(value = "User-friendly policy label. This value is case-sensitive and must be unique.", example = "Default Policy")
    public final String displayName;

    @ApiModelProperty(value = "Minimum RPO value lower bound. Incoming replications can not be configured if the policy of the destination organization has minimum RPO higher than the RPO in the replication settings.", example = "15")
    public final int minRpo;

    @ApiModelProperty(value = "If the replication has MPIT configured, this field controls the maximum number of instances a vm replication can have."
            + "The value is ignored if allowAdvancedRetentionRules is set to true.", example = "24")
    public final int maxInstances;

    /**
     * Boxed, so it is null when a payload omits it, whereas maxInstances becomes 0 in that case
     * under Jackson's default settings.
     */
    @ApiModelProperty(value = "Maximum number of pinned instances a vm replication can have.", example = "24")
    @Since("4")
    public final Integer maxPinnedInstances;

    @ApiModelProperty(value = "This value controls how many incoming replications organizations can have. " +
            "A negative value means unlimited number replications. 0 means the org can not be used as destination." +
            " A positive value represents upper bound. This field is ignored if allowIncomingProtections and " +
            "allowIncomingMigrations are set to false.", example = "0")
    public final int maxIncoming;

    /**
     * Held as a Boolean even though marked required, so a payload that omits it yields null;
     * allowAnyIncoming and allowAnyOutgoing unbox these flags and throw NullPointerException on
     * such an instance.
     */
    @ApiModelProperty(value = "A boolean flag indicating whether incoming protections are allowed or not.", example = "true", required = true)
    @Since(value = "4.1", required = true)
    public final Boolean allowIncomingProtections;

    @ApiModelProperty(value = "A boolean flag indicating whether outgoing protections are allowed or not.", example = "true", required = true)
    @Since(value = "4.1", required = true)
    public final Boolean allowOutgoingProtections;

    @ApiModelProperty(value = "A boolean flag indicating whether outgoing protections to OnPrem are allowed or not.", example = "true", required = true)
    @Since(value = "4.7", required = true)
    public final Boolean allowOutgoingOnpremProtections;

    @ApiModelProperty(value = "A boolean flag indicating whether incoming migrations are allowed or not.", example = "true", required = true)
    @Since(value = "4.1", required = true)
    public final Boolean allowIncomingMigrations;

    @ApiModelProperty(value = "A boolean flag indicating whether outgoing migrations are allowed or not.", example = "true", required = true)
    @Since(value = "4.1", required = true)
    public final Boolean allowOutgoingMigrations;

    @ApiModelProperty(value = "A boolean flag indicating whether outgoing migrations to OnPrem are allowed or not.", example = "true", required = true)
    @Since(value = "4.5", required = true)
    public final Boolean allowOutgoingOnpremMigrations;

    /**
     * Hidden from the generated API docs only; the constructor still reads it from JSON, and
     * equals and hashCode include it.
     */
    @ApiModelProperty(hidden = true)
    @Since("4")
    public final Long onpremDataCap;

    @ApiModelProperty(value = "Indicates whether custom SLA settings like rpo, quiesced, retention policy, etc can be specified during replication creation/edit " +
            "or orgs are restricted to only using predefined SLA profiles.", example = "true")
    @Since("4")
    public final Boolean allowCustomSlaSettings;

    @ApiModelProperty(value = "Indicates whether organizations can configure notifications settings.",
                      example = "true")
    @Since("4.1")
    public final Boolean allowNotificationConfiguration;

    @ApiModelProperty(value = "A boolean flag indicating whether advanced retention rules are allowed or not.", example = "true")
    @Since("4.3")
    public final Boolean allowAdvancedRetentionRules;

    /**
     * A usage count rather than a setting, yet it takes part in equals and hashCode;
     * DEFAULT_POLICY stores -1 here.
     */
    @ApiModelProperty(value = "The number of organizations, which have this policy assigned.", example = "2")
    public final int orgs;

    @JsonCreator
    public ReplicationPolicyInfo(@JsonProperty("id") String id,
                                 @JsonProperty("displayName") String displayName,
                                 @JsonProperty("orgs") int orgs,
                                 @JsonProperty("minRpo") int minRpo,
                                 @JsonProperty("maxInstances") int maxInstances,
                                 @JsonProperty("maxPinnedInstances") Integer maxPinnedInstances,
                                 @JsonProperty("maxIncoming") int maxIncoming,
                                 @JsonProperty("allowIncomingProtections") Boolean allowIncomingProtections,
                                 @JsonProperty("allowOutgoingProtections") Boolean allowOutgoingProtections,
                                 @JsonProperty("allowOutgoingOnpremProtections") Boolean allowOutgoingOnpremProtections,
                                 @JsonProperty("allowIncomingMigrations") Boolean allowIncomingMigrations,
                                 @JsonProperty("allowOutgoingMigrations") Boolean allowOutgoingMigrations,
                                 @JsonProperty("allowOutgoingOnpremMigrations") Boolean allowOutgoingOnpremMigrations,
                                 @JsonProperty("onpremDataCap") Long onpremDataCap,
                                 @JsonProperty("allowCustomSlaSettings") Boolean allowCustomSlaSettings,
                                 @JsonProperty("allowNotificationConfiguration") Boolean allowNotificationConfiguration,
                                 @JsonProperty("allowAdvancedRetentionRules") Boolean allowAdvancedRetentionRules) {
        this.id = id;
        this.displayName = displayName;
        this.orgs = orgs;
        this.minRpo = minRpo;
        this.maxInstances = maxInstances;
        this.maxPinnedInstances = maxPinnedInstances;
        this.maxIncoming = maxIncoming;
        this.allowIncomingProtections = allowIncomingProtections;
        this.allowOutgoingProtections = allowOutgoingProtections;
        this.allowOutgoingOnpremProtections = allowOutgoingOnpremProtections;
        this.allowIncomingMigrations = allowIncomingMigrations;
        this.allowOutgoingMigrations = allowOutgoingMigrations;
        this.allowOutgoingOnpremMigrations = allowOutgoingOnpremMigrations;
        this.onpremDataCap = onpremDataCap;
        this.allowCustomSlaSettings = allowCustomSlaSettings;
        this.allowNotificationConfiguration = allowNotificationConfiguration;
        this.allowAdvancedRetentionRules = allowAdvancedRetentionRules;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Exact class match rather than instanceof, so an instance of any subclass is never equal
        // to a plain ReplicationPolicyInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReplicationPolicyInfo that = (ReplicationPolicyInfo) o;
        // Primitive ints are compared first with ==, then the boxed and String fields through
        // Objects.equals, which treats two nulls as equal.
        return minRpo == that.minRpo &&
               maxInstances == that.maxInstances &&
               maxIncoming == that.maxIncoming &&
               orgs == that.orgs &&
               Objects.equals(id, that.id) &&
               Objects.equals(displayName, that.displayName) &&
               Objects.equals(maxPinnedInstances, that.maxPinnedInstances) &&
               Objects.equals(allowIncomingProtections, that.allowIncomingProtections) &&
               Objects.equals(allowOutgoingProtections, that.allowOutgoingProtections) &&
               Objects.equals(allowOutgoingOnpremProtections, that.allowOutgoingOnpremProtections) &&
               Objects.equals(allowIncomingMigrations, that.allowIncomingMigrations) &&
               Objects.equals(allowOutgoingMigrations, that.allowOutgoingMigrations) &&
               Objects.equals(allowOutgoingOnpremMigrations, that.allowOutgoingOnpremMigrations) &&
               Objects.equals(onpremDataCap, that.onpremDataCap) &&
               Objects.equals(allowCustomSlaSettings, that.allowCustomSlaSettings) &&
               Objects.equals(allowNotificationConfiguration, that.allowNotificationConfiguration) &&
               Objects.equals(allowAdvancedRetentionRules, that.allowAdvancedRetentionRules);
    }

    @Override
    public int hashCode() {
        // Hashes the same seventeen fields that equals compares, so equal objects always get equal
        // hashes; Objects.hash boxes the ints into a fresh varargs array on each call.
        return Objects.hash(id, displayName, minRpo, maxInstances, maxPinnedInstances, maxIncoming,
                allowIncomingProtections, allowOutgoingProtections, allowOutgoingOnpremProtections, allowIncomingMigrations,
                allowOutgoingMigrations, allowOutgoingOnpremMigrations, onpremDataCap, allowCustomSlaSettings,
                allowNotificationConfiguration, allowAdvancedRetentionRules, orgs);
    }

    @Override
    public String toString() {
            return "ReplicationPolicyInfo{" +
                    "id='" + id + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", minRpo=" + minRpo +
                    ", maxInstances=" + maxInstances +
                    ", maxPinnedInstances=" + maxPinnedInstances +
                    ", maxIncoming=" + maxIncoming +
                    ", allowIncomingProtections=" + allowIncomingProtections +
                    ", allowOutgoingProtections=" + allowOutgoingProtections +
                    ", allowIncomingMigrations=" + allowIncomingMigrations +
                    ", allowOutgoingMigrations=" + allowOutgoingMigrations +
                    ", allowOutgoingOnpremMigrations=" + allowOutgoingOnpremMigrations +
                    ", onpremDataCap=" + onpremDataCap +
                    ", allowCustomSlaSettings=" + allowCustomSlaSettings +
                    ", allowNotificationsConfiguration=" + allowNotificationConfiguration +
                    ", allowAdvancedRetentionRules=" + allowAdvancedRetentionRules +
                    ", orgs=" + orgs +
                    '}';
    }

    /**
     * True when either incoming flag is set. The || short-circuits: for DEFAULT_POLICY
     * (protections false, migrations true) both flags are read and the result is true, while a
     * policy with incoming protections true never unboxes allowIncomingMigrations.
     */
    public boolean allowAnyIncoming() {
        return allowIncomingProtections || allowIncomingMigrations;
    }

    /**
     * True when any of the four outgoing flags is set, on-prem ones included; for DEFAULT_POLICY
     * allowOutgoingProtections is false and allowOutgoingMigrations is true, so evaluation stops
     * at the second flag and returns true.
     */
    public boolean allowAnyOutgoing() {
        return allowOutgoingProtections || allowOutgoingMigrations || allowOutgoingOnpremMigrations
                || allowOutgoingOnpremProtections;
    }
}
