/*
 * Immutable snapshot of a replicated VM on HBR: its entity key, its disks and a space requirement.
 * The constructor indexes one disk collection twice, by disk id (skipping null ids) and by entity
 * key. The with methods build changed copies through that constructor. equals and hashCode compare
 * the key, both maps and the space requirement.
 */
package com.vmware.h4.replicator.monitoring.hbr;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class HbrVmInfo implements EntityInfo {
    public final EntityKey key;
    public final Map<String, HbrDiskInfo> disksById;
    public final Map<EntityInfo.EntityKey, HbrDiskInfo> disksByKey;
    public final long spaceRequirement;

    public HbrVmInfo(EntityKey key, Collection<HbrDiskInfo> disks, long spaceRequirement) {
        this.key = key;
        this.spaceRequirement = spaceRequirement;
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two disks sharing
        // an id, or two sharing an entity key in the next map, make construction fail.
        this.disksById = disks.stream()
                .filter(disk -> disk.id != null)
                .collect(Collectors.toMap(disk -> disk.id, Function.identity()));
        // Every disk lands here, including those without an id, so this map holds the complete
        // disk set.
        this.disksByKey = disks.stream().collect(Collectors.toMap(disk -> disk.getKey(), Function.identity()));
    }

    @Override
    public EntityKey getKey() {
        return key;
    }

    /**
     * Returns a copy with the same key and space requirement but the new disks; this instance is
     * left unchanged.
     */
    public HbrVmInfo withDisks(Collection<HbrDiskInfo> disks) {
        return new HbrVmInfo(key, disks, spaceRequirement);
    }

    public HbrVmInfo withSpaceRequirement(long spaceRequirement) {
        // Rebuilt from disksByKey, so disks with a null id are kept in the copy.
        return new HbrVmInfo(key, this.disksByKey.values(), spaceRequirement);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HbrVmInfo hbrVmInfo = (HbrVmInfo) o;

        if (spaceRequirement != hbrVmInfo.spaceRequirement) return false;
        if (key != null ? !key.equals(hbrVmInfo.key) : hbrVmInfo.key != null) return false;
        if (disksById != null ? !disksById.equals(hbrVmInfo.disksById) : hbrVmInfo.disksById != null) return false;
        return disksByKey != null ? disksByKey.equals(hbrVmInfo.disksByKey) : hbrVmInfo.disksByKey == null;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (disksById != null ? disksById.hashCode() : 0);
        result = 31 * result + (disksByKey != null ? disksByKey.hashCode() : 0);
        // Folds the 64-bit value into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (spaceRequirement ^ (spaceRequirement >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "HbrVmInfo{" +
                "key=" + key +
                ", disksById=" + disksById +
                ", disksByKey=" + disksByKey +
                ", spaceRequirement=" + spaceRequirement +
                '}';
    }
}
