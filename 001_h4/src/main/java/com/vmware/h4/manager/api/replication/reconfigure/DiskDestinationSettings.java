/*
 * Immutable holder of destination-side disk settings deserialized by Jackson: the VM's disks,
 * UUIDs of disks to exclude, the target disk type, per-disk placements and a seed UUID validation
 * flag. The constructor stores every argument as given, so any list or the flag may be null when
 * its JSON property is absent. Equality compares all five fields, with the enum compared by
 * identity. hashCode uses the same five fields, so the two stay consistent.
 */
package com.vmware.h4.manager.api.replication.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.manager.api.replication.TargetDiskType;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.validation.Valid;

public class DiskDestinationSettings {
    public final List<DiskInfo> vmDisks;

    public final List<UUID> excludedDiskUuids;

    public final TargetDiskType targetDiskType;

    @Valid
    public final List<DiskPlacement> diskPlacementInfos;

    /**
     * Boxed, so an absent value stays null and can be told apart from false; unlike DiskSettings,
     * no default of true is applied here.
     */
    public final Boolean validateSeedUuids;

    @JsonCreator
    public DiskDestinationSettings(
            @JsonProperty("vmDisks")
            List<DiskInfo> vmDisks,

            @JsonProperty("excludedDiskUuids")
            List<UUID> excludedDiskUuids,

            @JsonProperty("targetDiskType")
            TargetDiskType targetDiskType,

            @JsonProperty("diskPlacementInfos")
            List<DiskPlacement> diskPlacementInfos,

            @JsonProperty("validateSeedUuids")
            Boolean validateSeedUuids) {
        // No null checks and no copies: each list field refers to the caller's instance, so later
        // changes to that list show through this object.
        this.vmDisks = vmDisks;
        this.excludedDiskUuids = excludedDiskUuids;
        this.targetDiskType = targetDiskType;
        this.diskPlacementInfos = diskPlacementInfos;
        this.validateSeedUuids = validateSeedUuids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DiskDestinationSettings that = (DiskDestinationSettings) o;
        return Objects.equals(vmDisks, that.vmDisks) &&
                Objects.equals(excludedDiskUuids, that.excludedDiskUuids) &&
                targetDiskType == that.targetDiskType &&
                Objects.equals(diskPlacementInfos, that.diskPlacementInfos) &&
                Objects.equals(validateSeedUuids, that.validateSeedUuids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vmDisks, excludedDiskUuids, targetDiskType, diskPlacementInfos, validateSeedUuids);
    }

    @Override
    public String toString() {
        return "DiskDestinationSettings{" +
                "vmDisks=" + vmDisks +
                ", excludedDiskUuids=" + excludedDiskUuids +
                ", targetDiskType=" + targetDiskType +
                ", diskPlacementInfos=" + diskPlacementInfos +
                ", validateSeedUuids=" + validateSeedUuids +
                '}';
    }
}
