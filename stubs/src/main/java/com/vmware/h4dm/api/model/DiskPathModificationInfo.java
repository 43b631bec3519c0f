// Stand-in for the data mover API model DiskPathModificationInfo: which disk file a vmx disk slot must point to.
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class DiskPathModificationInfo {
    public final String controllerKind;
    public final int busNumber;
    public final int unitNumber;
    public final String diskName;

    public DiskPathModificationInfo(String controllerKind, int busNumber, int unitNumber, String diskName) {
        this.controllerKind = controllerKind;
        this.busNumber = busNumber;
        this.unitNumber = unitNumber;
        this.diskName = diskName;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DiskPathModificationInfo that = (DiskPathModificationInfo) o;
        return Objects.equals(controllerKind, that.controllerKind) && Objects.equals(busNumber, that.busNumber) && Objects.equals(unitNumber, that.unitNumber) && Objects.equals(diskName, that.diskName);
    }

    @Override public int hashCode() { return Objects.hash(controllerKind, busNumber, unitNumber, diskName); }

    @Override public String toString() { return "DiskPathModificationInfo{" + "controllerKind=" + controllerKind + ", busNumber=" + busNumber + ", unitNumber=" + unitNumber + ", diskName=" + diskName + "}"; }
}
