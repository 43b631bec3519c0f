/*
 * Immutable key and capacity pair that lets disks from two inventory models, VmDisk and DiskInfo,
 * be compared by value. Because equals and hashCode both use exactly these two fields, wrappers
 * can serve as set members or map keys.
 */
package com.vmware.h4.cloud.replication.seed;

import com.vmware.h4.cloud.api.model.VmDisk;
import com.vmware.h4.replicator.api.inventory.DiskInfo;

import java.util.Objects;

public class DiskWrapper {

    public final long key;
    public final long capacity;

    public DiskWrapper(long key, long capacity) {
        this.key = key;
        this.capacity = capacity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, capacity);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DiskWrapper that = (DiskWrapper) o;
        // Objects.equals boxes the two longs, which gives the same result as comparing them with
        // ==.
        return Objects.equals(key, that.key) &&
                Objects.equals(capacity, that.capacity);
    }

    public static DiskWrapper fromVmDisk (VmDisk disk) {
        return new DiskWrapper(disk.key, disk.capacity);
    }

    /**
     * DiskInfo names its key diskKey, while VmDisk uses key.
     */
    public static DiskWrapper fromDiskInfo (DiskInfo disk) {
        return new DiskWrapper(disk.diskKey, disk.capacity);
    }
}
