/*
 * Immutable JSON-mapped reply carrying the source file locations, the VM disks, a snapshot id and
 * the sync UUID. Equality, hashing and toString take all four fields, and both lists are compared
 * element by element in order.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Since("4.2")
public class PrepareSyncSourceResponse {

    public final List<SourceFileLocation> locations;

    public final List<VmDiskInfo> disks;

    public final String snapshotId;

    /**
     * As a UUID, this value must appear in the JSON in standard UUID text form or deserialization
     * fails; when it is absent, the field is null.
     */
    public final UUID syncId;

    @JsonCreator
    public PrepareSyncSourceResponse(@JsonProperty("locations") List<SourceFileLocation> locations,
                                     @JsonProperty("disks") List<VmDiskInfo> disks,
                                     @JsonProperty("snapshotId") String snapshotId,
                                     @JsonProperty("syncId") UUID syncId) {
        // The lists are kept by reference, so a caller that changes them later also changes this
        // object's equality and hash.
        this.locations = locations;
        this.disks = disks;
        this.snapshotId = snapshotId;
        this.syncId = syncId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrepareSyncSourceResponse that = (PrepareSyncSourceResponse) o;
        return Objects.equals(locations, that.locations) &&
                Objects.equals(disks, that.disks) &&
                Objects.equals(snapshotId, that.snapshotId) &&
                Objects.equals(syncId, that.syncId);
    }

    @Override
    public int hashCode() {

        return Objects.hash(locations, disks, snapshotId, syncId);
    }

    @Override
    public String toString() {
        // snapshotId is quoted, and the lists print through their elements' own toString.
        return "PrepareSyncSourceResponse{" +
                "locations=" + locations +
                ", disks=" + disks +
                ", snapshotId='" + snapshotId + '\'' +
                ", syncId=" + syncId +
                '}';
    }
}
