/*
 * Immutable telemetry record for one replicated disk. The constructor stores each argument in a
 * public final field, and equals, hashCode and toString are all built over that same set of eight
 * fields. The replicationId relation links the disk to its parent replication record, and
 * getModelId keys the record by disk UUID.
 */
package com.vmware.h4.manager.telemetry.model;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryData;

import java.util.Objects;

public class ReplicatedDiskData implements TelemetryData {
    public final String diskKey;
    public final String diskUuid;
    public final String fileName;
    public final String diskType;
    public final long capacityBytes;
    public final boolean isSeed;
    public final long spaceRequirement;
    public final RelationModel replicationId;

    public ReplicatedDiskData(String diskKey,
                              String diskUuid,
                              String fileName,
                              String diskType,
                              long capacityBytes,
                              boolean isSeed,
                              long spaceRequirement,
                              RelationModel replicationId) {
        this.diskKey = diskKey;
        this.diskUuid = diskUuid;
        this.fileName = fileName;
        this.diskType = diskType;
        this.capacityBytes = capacityBytes;
        this.isSeed = isSeed;
        this.spaceRequirement = spaceRequirement;
        this.replicationId = replicationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass instead of instanceof means a subclass instance never equals a plain
        // ReplicatedDiskData, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        ReplicatedDiskData that = (ReplicatedDiskData) o;

        // Primitives are compared with == and references through Objects.equals, so two nulls
        // match. Every field counts, so records that differ only in capacityBytes, for example
        // 1024 against 2048, are unequal.
        return capacityBytes == that.capacityBytes &&
                isSeed == that.isSeed &&
                spaceRequirement == that.spaceRequirement &&
                Objects.equals(diskKey, that.diskKey) &&
                Objects.equals(diskUuid, that.diskUuid) &&
                Objects.equals(fileName, that.fileName) &&
                Objects.equals(diskType, that.diskType) &&
                Objects.equals(replicationId, that.replicationId);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal records get equal hash
        // codes. A field added to one method must be added to the other.
        return Objects.hash(diskKey, diskUuid, fileName, diskType, capacityBytes, isSeed, spaceRequirement,
                replicationId);
    }

    @Override
    public String toString() {
        return "ReplicatedDiskData{" +
                "diskKey='" + diskKey + '\'' +
                ", diskUuid='" + diskUuid + '\'' +
                ", fileName='" + fileName + '\'' +
                ", diskType='" + diskType + '\'' +
                ", capacityBytes=" + capacityBytes +
                ", isSeed=" + isSeed +
                ", spaceRequirement=" + spaceRequirement +
                ", replicationId=" + replicationId +
                '}';
    }

    /**
     * Keys by diskUuid, not diskKey. Two records with the same UUID but different capacities share
     * this id yet are not equal, and a null diskUuid gives a null id.
     */
    public String getModelId() {
        return diskUuid;
    }
}
