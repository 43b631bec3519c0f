package com.vmware.h4.replicator.monitoring.hbr;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo;

import java.util.Objects;

/**
 * Disk view from HBR: the disk's HBR id, its space requirement and whether it was unconfigured.
 * A placeholder read from its VM has no id and space -1 until the disk itself is read.
 */
public class HbrDiskInfo implements EntityInfo {
    public final EntityKey key;
    public final String id;
    public final long spaceRequirement;
    public final boolean unconfigured;

    public HbrDiskInfo(EntityKey key, String id, long spaceRequirement, boolean unconfigured) {
        this.key = key;
        this.id = id;
        this.spaceRequirement = spaceRequirement;
        this.unconfigured = unconfigured;
    }

    @Override
    public EntityKey getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HbrDiskInfo that = (HbrDiskInfo) o;
        return spaceRequirement == that.spaceRequirement && unconfigured == that.unconfigured
                && Objects.equals(key, that.key) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, id, spaceRequirement, unconfigured);
    }

    @Override
    public String toString() {
        return "HbrDiskInfo{" +
                "key=" + key +
                ", id='" + id + '\'' +
                ", spaceRequirement=" + spaceRequirement +
                ", unconfigured=" + unconfigured +
                '}';
    }
}
