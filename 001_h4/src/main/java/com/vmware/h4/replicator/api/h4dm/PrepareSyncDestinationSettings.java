/*
 * Immutable JSON-mapped request holding a sync UUID, a list of file strings and a list of DiskInfo
 * entries. The constructor stores the lists as passed, without copying or null checks, and
 * equality, hashing and toString use all three fields.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.inventory.DiskInfo;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Since("4.2")
public class PrepareSyncDestinationSettings {

    public final UUID syncId;

    /**
     * Order matters for equality, so files [x, y] and [y, x] make two settings unequal.
     */
    public final List<String> files;

    public final List<DiskInfo> disks;

    @JsonCreator
    public PrepareSyncDestinationSettings(@JsonProperty("syncId") UUID syncId,
                                          @JsonProperty("files") List<String> files,
                                          @JsonProperty("disks") List<DiskInfo> disks) {
        // Jackson supplies this value: a syncId missing from the JSON gives null, while a string
        // that is not a valid UUID fails deserialization.
        this.syncId = syncId;
        this.files = files;
        this.disks = disks;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrepareSyncDestinationSettings that = (PrepareSyncDestinationSettings) o;
        return Objects.equals(syncId, that.syncId) &&
                Objects.equals(files, that.files) &&
                Objects.equals(disks, that.disks);
    }

    @Override
    public int hashCode() {

        return Objects.hash(syncId, files, disks);
    }

    @Override
    public String toString() {
        return "PrepareSyncDestinationSettings{" +
                "syncId=" + syncId +
                ", files=" + files +
                ", disks=" + disks +
                '}';
    }
}
