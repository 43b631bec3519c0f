package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.RelationModel;
import com.vmware.h4.common.telemetry.TelemetryData;
import com.vmware.h4.common.telemetry.TelemetryHelper;

import java.util.Objects;

public class VmReplicatedDiskData implements TelemetryData {
    public final String diskUuid;
    public final String diskType;
    public final long capacityBytes;
    public final boolean isSeed;
    public final long spaceRequirement;
    /**
     * sanitize calls this reference's sanitize, so it must be non-null before sanitize is used.
     */
    public final RelationModel vmReplicationId;

    public VmReplicatedDiskData(String diskUuid, String diskType, long capacityBytes, boolean isSeed,
            long spaceRequirement, RelationModel vmReplicationId) {
        this.diskUuid = diskUuid;
        this.diskType = diskType;
        this.capacityBytes = capacityBytes;
        this.isSeed = isSeed;
        this.spaceRequirement = spaceRequirement;
        this.vmReplicationId = vmReplicationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VmReplicatedDiskData that = (VmReplicatedDiskData) o;
        // vmReplicationId is compared through Objects.equals, so the result depends on
        // RelationModel's own equals.
        return capacityBytes == that.capacityBytes
                && isSeed == that.isSeed
                && spaceRequirement == that.spaceRequirement
                && Objects.equals(diskUuid, that.diskUuid)
                && Objects.equals(diskType, that.diskType)
                && Objects.equals(vmReplicationId, that.vmReplicationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(diskUuid, diskType, capacityBytes, isSeed, spaceRequirement, vmReplicationId);
    }

    @Override
    public String toString() {
        return "VmReplicatedDiskData{" +
                "diskUuid='" + diskUuid + '\'' +
                ", diskType='" + diskType + '\'' +
                ", capacityBytes=" + capacityBytes +
                ", isSeed=" + isSeed +
                ", spaceRequirement=" + spaceRequirement +
                ", vmReplicationId=" + vmReplicationId +
                '}';
    }

    /**
     * diskUuid serves as the model id; this record has no separate id field.
     */
    public String getModelId() {
        return diskUuid;
    }

    @Override
    public VmReplicatedDiskData sanitize(TelemetryHelper telemetryHelper) {
        // A null vmReplicationId makes this throw NullPointerException. diskType, capacity, seed
        // flag and space requirement are copied unchanged.
        return new VmReplicatedDiskData(telemetryHelper.obfuscateUuid(this.diskUuid), this.diskType, this.capacityBytes,
                this.isSeed, this.spaceRequirement, this.vmReplicationId.sanitize(telemetryHelper));
    }
}
