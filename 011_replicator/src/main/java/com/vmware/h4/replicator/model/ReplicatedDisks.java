/*
 * Immutable holder that pairs the disks found on a source VM with the disk specs built to
 * configure their replication, with value-based equals, hashCode and toString.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.SourceDiskInfo;
import com.vmware.vim.binding.hbr.replica.DiskSpec;

import java.util.List;

public class ReplicatedDisks {
    /**
     * disks on source VM
     */
    public final List<SourceDiskInfo> sourceDisks;
    /**
     * disk specs used to configure replication
     */
    public final List<DiskSpec> diskSpecs;

    /**
     * Stores the given list references without copying, so later changes to the caller's lists
     * show through here and change equals and hashCode.
     */
    public ReplicatedDisks(List<SourceDiskInfo> sourceDisks, List<DiskSpec> diskSpecs) {
        super();
        this.sourceDisks = sourceDisks;
        this.diskSpecs = diskSpecs;
    }

    /**
     * Null-safe over both lists; with both null the result is 961. List hashing follows element
     * order, so the same entries in another order usually hash differently.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((diskSpecs == null) ? 0 : diskSpecs.hashCode());
        result = prime * result + ((sourceDisks == null) ? 0 : sourceDisks.hashCode());
        return result;
    }

    /**
     * Equal when both lists are equal element by element in order, with null equal only to null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ReplicatedDisks other = (ReplicatedDisks) obj;
        if (diskSpecs == null) {
            if (other.diskSpecs != null)
                return false;
        } else if (!diskSpecs.equals(other.diskSpecs))
            return false;
        if (sourceDisks == null) {
            if (other.sourceDisks != null)
                return false;
        } else if (!sourceDisks.equals(other.sourceDisks))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ReplicatedDisks [sourceDisks=" + sourceDisks + ", diskSpecs=" + diskSpecs + "]";
    }
}
