/*
 * Records a deleted replication: its owner, start and delete times, the VM, the source and
 * destination sites with their VcId values, a datastore moref, the recovery state and whether it
 * was a migration. Jackson builds it through the annotated constructor, matching by property name.
 * equals, hashCode and toString each cover all thirteen fields, so two records with the same
 * contents behave as one value.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class DeletedReplicationInfo {
    public final String id;
    public final String owner;
    /**
     * startedAt and deletedAt are plain longs with no unit or range check here, and under
     * Jackson's defaults an absent JSON value becomes 0.
     */
    public final long startedAt;
    public final long deletedAt;
    public final String vmId;
    public final String vmName;
    public final String sourceVcId;
    public final String sourceSite;
    public final String destinationSite;
    public final String destinationVcId;
    public final String datastoreMoref;
    /**
     * The recovery state is kept as a free-form string, so any text from the JSON is accepted and
     * equals compares it exactly.
     */
    public final String recoveryState;
    /**
     * isMigration is a primitive, so JSON that omits it yields false by default rather than null.
     */
    public final boolean isMigration;

    /**
     * The parameter order puts sourceSite before sourceVcId, the reverse of the field order.
     * Jackson matches by property name, so the JSON is unaffected, but a direct constructor call
     * must follow this parameter order.
     */
    @JsonCreator
    public DeletedReplicationInfo(@JsonProperty("id") String id,
                                  @JsonProperty("owner") String owner,
                                  @JsonProperty("startedAt") long startedAt,
                                  @JsonProperty("deletedAt") long deletedAt,
                                  @JsonProperty("vmId") String vmId,
                                  @JsonProperty("vmName") String vmName,
                                  @JsonProperty("sourceSite") String sourceSite,
                                  @JsonProperty("sourceVcId") String sourceVcId,
                                  @JsonProperty("destinationSite") String destinationSite,
                                  @JsonProperty("destinationVcId") String destinationVcId,
                                  @JsonProperty("datastoreMoref") String datastoreMoref,
                                  @JsonProperty("recoveryState") String recoveryState,
                                  @JsonProperty("isMigration") boolean isMigration) {
        this.id = id;
        this.owner = owner;
        this.startedAt = startedAt;
        this.deletedAt = deletedAt;
        this.vmId = vmId;
        this.vmName = vmName;
        this.sourceSite = sourceSite;
        this.sourceVcId = sourceVcId;
        this.destinationSite = destinationSite;
        this.destinationVcId = destinationVcId;
        this.datastoreMoref = datastoreMoref;
        this.recoveryState = recoveryState;
        this.isMigration = isMigration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeletedReplicationInfo that = (DeletedReplicationInfo) o;
        // The primitive fields are compared first with ==, then each string with Objects.equals.
        // Objects.equals treats two nulls as equal, so records with the same missing values still
        // match.
        return startedAt == that.startedAt &&
                deletedAt == that.deletedAt &&
                isMigration == that.isMigration &&
                Objects.equals(id, that.id) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(vmId, that.vmId) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(sourceVcId, that.sourceVcId) &&
                Objects.equals(sourceSite, that.sourceSite) &&
                Objects.equals(destinationSite, that.destinationSite) &&
                Objects.equals(destinationVcId, that.destinationVcId) &&
                Objects.equals(datastoreMoref, that.datastoreMoref) &&
                Objects.equals(recoveryState, that.recoveryState);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal records always get equal
        // hash codes.
        return Objects.hash(id, owner, startedAt, deletedAt, vmId, vmName, sourceVcId, sourceSite,
                destinationSite, destinationVcId, datastoreMoref, recoveryState, isMigration);
    }

    @Override
    public String toString() {
        return "DeletedReplicationInfo{" +
                "id='" + id + '\'' +
                ", owner='" + owner + '\'' +
                ", startedAt=" + startedAt +
                ", deletedAt=" + deletedAt +
                ", vmId='" + vmId + '\'' +
                ", vmName='" + vmName + '\'' +
                ", sourceVcId='" + sourceVcId + '\'' +
                ", sourceSite='" + sourceSite + '\'' +
                ", destinationSite='" + destinationSite + '\'' +
                ", destinationVcId='" + destinationVcId + '\'' +
                ", datastoreMoref='" + datastoreMoref + '\'' +
                ", recoveryState='" + recoveryState + '\'' +
                ", isMigration=" + isMigration +
                '}';
    }
}
