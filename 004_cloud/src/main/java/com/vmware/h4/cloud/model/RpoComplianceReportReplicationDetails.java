/*
 * Immutable row of an RPO compliance report for one replication. It identifies the VM and its
 * vApp, the source and destination site and org, the manager-side replication id, a start time and
 * whether the replication is active. Equality, hashing and the string form each cover all twelve
 * fields, so rows that differ in any field count as distinct, for example in sets or test
 * assertions.
 */
package com.vmware.h4.cloud.model;

import java.util.Objects;

public class RpoComplianceReportReplicationDetails {
    public final String id;
    public final String vmName;
    public final String vmId;
    public final String vappName;
    public final String vappId;
    public final String sourceSite;
    public final String sourceOrg;
    public final String destinationSite;
    public final String destinationOrg;
    public final String managerReplicationId;
    /**
     * Kept as the raw long it is given. No unit or conversion is applied here.
     */
    public final long startTime;
    public final boolean isActive;

    /**
     * Parameters map one-to-one, in declaration order, onto the public final fields. No validation
     * is done, so null strings are kept.
     */
    public RpoComplianceReportReplicationDetails(
            final String id,
            final String vmName,
            final String vmId,
            final String vappName,
            final String vappId,
            final String sourceSite,
            final String sourceOrg,
            final String destinationSite,
            final String destinationOrg,
            final String managerReplicationId,
            final long startTime,
            final boolean isActive) {
        this.id = id;
        this.vmName = vmName;
        this.vmId = vmId;
        this.vappName = vappName;
        this.vappId = vappId;
        this.sourceSite = sourceSite;
        this.sourceOrg = sourceOrg;
        this.destinationSite = destinationSite;
        this.destinationOrg = destinationOrg;
        this.managerReplicationId = managerReplicationId;
        this.startTime = startTime;
        this.isActive = isActive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RpoComplianceReportReplicationDetails that = (RpoComplianceReportReplicationDetails) o;
        // startTime and isActive are primitives and are compared with == before the object fields.
        // The object fields use Objects.equals, so a null id equals a null id.
        return startTime == that.startTime &&
                isActive == that.isActive &&
                Objects.equals(id, that.id) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(vmId, that.vmId) &&
                Objects.equals(vappName, that.vappName) &&
                Objects.equals(vappId, that.vappId) &&
                Objects.equals(sourceSite, that.sourceSite) &&
                Objects.equals(sourceOrg, that.sourceOrg) &&
                Objects.equals(destinationSite, that.destinationSite) &&
                Objects.equals(destinationOrg, that.destinationOrg) &&
                Objects.equals(managerReplicationId, that.managerReplicationId);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields as equals, boxing startTime and isActive, which keeps
        // equal rows consistent in hash-based collections.
        return Objects.hash(id, vmName, vmId, vappName, vappId, sourceSite, sourceOrg, destinationSite, destinationOrg, managerReplicationId, startTime, isActive);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null shows as 'null'. startTime and
        // isActive are printed unquoted.
        return "RpoComplianceReportReplicationDetails{" +
                "id='" + id + '\'' +
                ", vmName='" + vmName + '\'' +
                ", vmId='" + vmId + '\'' +
                ", vappName='" + vappName + '\'' +
                ", vappId='" + vappId + '\'' +
                ", sourceSite='" + sourceSite + '\'' +
                ", sourceOrg='" + sourceOrg + '\'' +
                ", destinationSite='" + destinationSite + '\'' +
                ", destinationOrg='" + destinationOrg + '\'' +
                ", managerReplicationId='" + managerReplicationId + '\'' +
                ", startTime=" + startTime +
                ", isActive=" + isActive +
                '}';
    }
}
