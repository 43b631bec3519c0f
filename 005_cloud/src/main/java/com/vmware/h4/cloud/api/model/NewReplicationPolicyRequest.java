/*
 * Immutable request body with the settings for a new replication policy, built by Jackson through
 * the annotated constructor from JSON properties of the same names. The limits minRpo,
 * maxInstances and maxIncoming are primitives, so they always hold a number. Every other setting
 * is boxed and is stored as null when the client leaves it out. equals, hashCode and toString
 * cover all fifteen fields. withMaxInstances is the only way here to derive a changed request: it
 * builds a new instance and leaves the original untouched.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * All fields are public and final, so an instance cannot change after construction. A new field
 * has to be added in six places: the constructor, equals, hashCode, toString and the positional
 * argument list in withMaxInstances.
 */
@ApiModel(description = "Represents a request payload for a replication policy.")
public class NewReplicationPolicyRequest {

    @ApiModelProperty(value = "User-friendly policy label. This value is case-sensitive and must be unique.",
        example = "Default Policy")
    @NotNull
    public final String displayName;

    /**
     * Because this is a primitive int it can never be null, and under Jackson's default settings a
     * property missing from the JSON is passed in as 0.
     */
    @ApiModelProperty(value = "Minimum RPO value lower bound. Incoming replications can not be" +
        "configured if the policy of the destination organization has minimum RPO higher than the RPO in the replication settings.",
        example = "15")
    public final int minRpo;

    @ApiModelProperty(value = "If the replication has MPIT configured, this field controls" +
        "the maximum number of instances a vm replication can have.",
        example = "24")
    public final int maxInstances;

    /**
     * Boxed, unlike maxInstances, so a missing value stays null and can be told apart from an
     * explicit 0.
     */
    @ApiModelProperty(value = "Maximum number of pinned instances a vm replication can have.",
        example = "24")
    @Since("4")
    public final Integer maxPinnedInstances;

    /**
     * Any int is stored as given, including negatives; the constructor does no range check on this
     * or the other limits.
     */
    @ApiModelProperty(value = "This value controls how many incoming replications organizations can have. " +
        "A negative value means unlimited number replications. 0 means the org can not be used as destination. " +
        "A positive value represents upper bound. This field is ignored if allowIncomingProtections and " +
        "allowIncomingMigrations are set to false.",
        example = "0")
    public final int maxIncoming;

    /**
     * Still a boxed Boolean despite the required flag on the annotation, so the constructor passes
     * a null through unchanged and nothing here substitutes true or false.
     */
    @ApiModelProperty(value = "A boolean flag indicating whether incoming protections are allowed or not.",
            example = "true")
    @Since(value = "4.1", required = true)
    public final Boolean allowIncomingProtections;

    @ApiModelProperty(value = "A boolean flag indicating whether outgoing protections are allowed or not.",
            example = "true")
    @Since(value = "4.1", required = true)
    public final Boolean allowOutgoingProtections;

    @ApiModelProperty(value = "A boolean flag indicating whether outgoing protections to OnPrem are allowed or not.",
        example = "true")
    @Since(value = "4.7", required = true)
    public final Boolean allowOutgoingOnpremProtections;


    @ApiModelProperty(value = "A boolean flag indicating whether incoming migrations are allowed or not.",
        example = "true")
    @Since(value = "4.1", required = true)
    public final Boolean allowIncomingMigrations;

    @ApiModelProperty(value = "A boolean flag indicating whether outgoing migrations are allowed or not.",
        example = "true")
    @Since(value = "4.1", required = true)
    public final Boolean allowOutgoingMigrations;

    @ApiModelProperty(value = "A boolean flag indicating whether outgoing migrations to OnPrem are allowed or not.",
        example = "true")
    @Since(value = "4.5", required = true)
    public final Boolean allowOutgoingOnpremMigrations;

    /**
     * A Long rather than a long, so null (no value sent) stays distinct from an explicit cap of 0.
     */
    @ApiModelProperty(value = "Maximum bit rate (in mbit/sec) for replication data traffic from an on-prem appliance " +
        "to this org. Applies to all on-prem appliances that replicate to this org. The cap is sent to an " +
        "on-prem appliance when it pairs or repairs with us. The cap is enforced within the on-prem appliance.",
        example = "512")
    @Since("4")
    public final Long onpremDataCap;

    @ApiModelProperty(value = "Indicates whether custom SLA settings like rpo, quiesced, retention policy, etc" +
        "can be specified during replication creation/edit or orgs are restricted to" +
        "only using SLA profiles", example = "true")
    @Since("4")
    public final Boolean allowCustomSlaSettings;

    @ApiModelProperty(value = "Indicates whether organizations can configure notifications settings.",
        example = "true")
    @Since("4.1")
    public final Boolean allowNotificationConfiguration;

    @ApiModelProperty(value = "A boolean flag indicating whether advanced retention rules are allowed or not.",
            example = "true")
    @Since("4.3")
    public final Boolean allowAdvancedRetentionRules;

    @JsonCreator
    public NewReplicationPolicyRequest(
            @JsonProperty("displayName") final String displayName,
            @JsonProperty("minRpo") final int minRpo,
            @JsonProperty("maxInstances") final int maxInstances,
            @JsonProperty("maxPinnedInstances") final Integer maxPinnedInstances,
            @JsonProperty("maxIncoming") final int maxIncoming,
            @JsonProperty("allowIncomingProtections") final Boolean allowIncomingProtections,
            @JsonProperty("allowOutgoingProtections") final Boolean allowOutgoingProtections,
            @JsonProperty("allowOutgoingOnpremProtections") final Boolean allowOutgoingOnpremProtections,
            @JsonProperty("allowIncomingMigrations") final Boolean allowIncomingMigrations,
            @JsonProperty("allowOutgoingMigrations") final Boolean allowOutgoingMigrations,
            @JsonProperty("allowOutgoingOnpremMigrations") final Boolean allowOutgoingOnpremMigrations,
            @JsonProperty("onpremDataCap") final Long onpremDataCap,
            @JsonProperty("allowCustomSlaSettings") final Boolean allowCustomSlaSettings,
            @JsonProperty("allowNotificationConfiguration") final Boolean allowNotificationConfiguration,
            @JsonProperty("allowAdvancedRetentionRules") final Boolean allowAdvancedRetentionRules
    ) {
        // Arguments are assigned one to one, with no checks, defaults or copies. The assignment
        // order differs from the parameter order only for maxIncoming and maxPinnedInstances, and
        // that has no effect.
        this.displayName = displayName;
        this.minRpo = minRpo;
        this.maxInstances = maxInstances;
        this.maxIncoming = maxIncoming;
        this.maxPinnedInstances = maxPinnedInstances;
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
    public boolean equals(final Object o) {
        // The exact class comparison means an instance of a subclass is never equal to a plain
        // instance, even if every field matches.
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        final NewReplicationPolicyRequest that = (NewReplicationPolicyRequest) o;
        // The three primitive limits are compared with == first, and the nullable fields with
        // Objects.equals, which counts two nulls as equal. For example, two requests that both
        // omit onpremDataCap can still be equal.
        return (minRpo == that.minRpo) &&
            (maxInstances == that.maxInstances) &&
            (maxIncoming == that.maxIncoming) &&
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
        // Hashes the same fields that equals compares, so equal requests get equal hash codes;
        // Objects.hash autoboxes the primitive limits.
        return Objects.hash(displayName, minRpo, maxInstances, maxPinnedInstances, maxIncoming, allowIncomingProtections,
                allowOutgoingProtections, allowOutgoingOnpremProtections, allowIncomingMigrations, allowOutgoingMigrations, allowOutgoingOnpremMigrations,
                onpremDataCap, allowCustomSlaSettings, allowNotificationConfiguration, allowAdvancedRetentionRules);
    }

    @Override
    public String toString() {
        // Only displayName is wrapped in quotes; every other value is concatenated directly, so a
        // null boxed field prints as null.
        return "NewReplicationPolicyRequest{" +
            "displayName='" + displayName + '\'' +
            ", minRpo=" + minRpo +
            ", maxInstances=" + maxInstances +
            ", maxPinnedInstances=" + maxPinnedInstances +
            ", maxIncoming=" + maxIncoming +
            ", allowIncomingProtections=" + allowIncomingProtections +
            ", allowOutgoingProtections=" + allowOutgoingProtections +
            ", allowOutgoingOnpremProtections=" + allowOutgoingOnpremProtections +
            ", allowIncomingMigrations=" + allowIncomingMigrations +
            ", allowOutgoingMigrations=" + allowOutgoingMigrations +
            ", allowOutgoingOnpremMigrations=" + allowOutgoingOnpremMigrations +
            ", onpremDataCap=" + onpremDataCap +
            ", allowCustomSlaSettings=" + allowCustomSlaSettings +
            ", allowNotificationConfiguration=" + allowNotificationConfiguration +
            ", allowAdvancedRetentionRules=" + allowAdvancedRetentionRules +
            '}';
    }

    /**
     * Copies every field except maxInstances, which takes the argument. For example, a request
     * with maxInstances 24 passed to withMaxInstances(48) yields a new request that is identical
     * apart from 48. Arguments are positional, so this list must follow the constructor's order;
     * the run of adjacent Boolean parameters would still compile if two were swapped.
     */
    public NewReplicationPolicyRequest withMaxInstances(final int maxInstances) {
        return new NewReplicationPolicyRequest(
                displayName,
                minRpo,
                maxInstances,
                maxPinnedInstances,
                maxIncoming,
                allowIncomingProtections,
                allowOutgoingProtections,
                allowOutgoingOnpremProtections,
                allowIncomingMigrations,
                allowOutgoingMigrations,
                allowOutgoingOnpremMigrations,
                onpremDataCap,
                allowCustomSlaSettings,
                allowNotificationConfiguration,
                allowAdvancedRetentionRules
        );
    }
}
