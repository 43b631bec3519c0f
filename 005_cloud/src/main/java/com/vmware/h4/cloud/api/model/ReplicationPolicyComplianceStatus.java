/*
 * Immutable report of how one destination organization's replications compare with a replication
 * policy. It holds the number of configured replications, how far the quota is exceeded, counts of
 * replications breaking the protection or migration rules, and the ids failing the RPO and
 * instance limits. Jackson builds it through the annotated constructor. equals, hashCode and
 * toString cover all seven fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

/**
 * The replication policy status is used to report policy violations.
 */
@ApiModel(description = "The replication policy status is used to report policy violations.")
public class ReplicationPolicyComplianceStatus {

    @ApiModelProperty(value = "The VMware Cloud Director destination organization.", example = "org1")
    public final String org;

    @ApiModelProperty(value = "The number of configured replications.", example = "2")
    public final int configuredReplications;

    /**
     * A primitive int, so it never holds null; the example value 0 shows the case where the quota
     * is not exceeded.
     */
    @ApiModelProperty(value = "If the incoming vm replications quota is exceeded, this property indicates by how much.",
            example = "0")
    public final int quotaViolation;

    /**
     * Declared as Integer, but the constructor takes an int, so any value built through it is
     * never null; equals still compares it with Objects.equals.
     */
    @ApiModelProperty(value = "If incoming protections are deactivated, this property indicates how many violate the rule.",
            example = "0")
    @Since("4.1")
    public final Integer protectionViolation;

    @ApiModelProperty(value = "If incoming migrations are deactivated, this property indicates how many violate the rule.",
            example = "0")
    @Since("4.1")
    public final Integer migrationViolation;

    /**
     * Stored by reference without copying. A null list and an empty list are different values for
     * equals.
     */
    @ApiModelProperty(value = "List of vm replication ids, which have RPO, lower than the policy limit.",
            example = "[ \"C4-ec991bd5-af9d-446a-8599-5b693842c4a3\" ]")
    public final List<String> nonRpoCompliant;

    @ApiModelProperty(value = "List of vm replication ids, which have more instances than the policy limit.",
            example = "[ \"C4-ec991bd5-af9d-446a-8599-5b693842c4a3\" ]")
    public final List<String> nonInstancesCompliant;

    /**
     * Under Jackson's default settings, an absent numeric property is passed to these int
     * parameters as 0. A missing protectionViolation therefore cannot be told apart from a
     * reported zero.
     */
    @JsonCreator
    public ReplicationPolicyComplianceStatus(
            @JsonProperty("org") final String org,
            @JsonProperty("configuredReplications") final int configuredReplications,
            @JsonProperty("quotaViolation") final int quotaViolation,
            @JsonProperty("protectionViolation") final int protectionViolation,
            @JsonProperty("migrationViolation") final int migrationViolation,
            @JsonProperty("nonRpoCompliant") final List<String> nonRpoCompliant,
            @JsonProperty("nonInstancesCompliant") final List<String> nonInstancesCompliant
    ) {
        this.org = org;
        this.configuredReplications = configuredReplications;
        this.quotaViolation = quotaViolation;
        this.protectionViolation = protectionViolation;
        this.migrationViolation = migrationViolation;
        this.nonRpoCompliant = nonRpoCompliant;
        this.nonInstancesCompliant = nonInstancesCompliant;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        final ReplicationPolicyComplianceStatus that = (ReplicationPolicyComplianceStatus) o;
        // The primitive counts are compared with == first, then the boxed counts and the rest with
        // Objects.equals. List equality depends on order, so the same ids in a different order
        // make two statuses unequal.
        return (configuredReplications == that.configuredReplications) &&
            (quotaViolation == that.quotaViolation) &&
            Objects.equals(protectionViolation, that.protectionViolation) &&
            Objects.equals(migrationViolation, that.migrationViolation) &&
            Objects.equals(org, that.org) &&
            Objects.equals(nonRpoCompliant, that.nonRpoCompliant) &&
            Objects.equals(nonInstancesCompliant, that.nonInstancesCompliant);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, with the primitive counts autoboxed by
        // Objects.hash.
        return Objects.hash(org, configuredReplications, quotaViolation, protectionViolation, migrationViolation, nonRpoCompliant, nonInstancesCompliant);
    }

    @Override
    public String toString() {
        // Only org is wrapped in quotes; the two id lists print using their own toString, or as
        // null.
        return "ReplicationPolicyComplianceStatus{" +
            "org='" + org + '\'' +
            ", configuredReplications=" + configuredReplications +
            ", quotaViolation=" + quotaViolation +
            ", protectionViolation=" + protectionViolation +
            ", migrationViolation=" + migrationViolation +
            ", nonRpoCompliant=" + nonRpoCompliant +
            ", nonInstancesCompliant=" + nonInstancesCompliant +
            '}';
    }
}
