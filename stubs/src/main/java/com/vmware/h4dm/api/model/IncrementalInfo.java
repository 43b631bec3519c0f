// Stand-in for the data mover API model IncrementalInfo: the VM disk and change id a forward starts from.
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class IncrementalInfo {
    public final String vmId;
    public final int diskKey;
    public final String snapshotId;
    public final String changeId;

    public IncrementalInfo(String vmId, int diskKey, String snapshotId, String changeId) {
        this.vmId = vmId;
        this.diskKey = diskKey;
        this.snapshotId = snapshotId;
        this.changeId = changeId;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IncrementalInfo that = (IncrementalInfo) o;
        return Objects.equals(vmId, that.vmId) && Objects.equals(diskKey, that.diskKey) && Objects.equals(snapshotId, that.snapshotId) && Objects.equals(changeId, that.changeId);
    }

    @Override public int hashCode() { return Objects.hash(vmId, diskKey, snapshotId, changeId); }

    @Override public String toString() { return "IncrementalInfo{" + "vmId=" + vmId + ", diskKey=" + diskKey + ", snapshotId=" + snapshotId + ", changeId=" + changeId + "}"; }
}
