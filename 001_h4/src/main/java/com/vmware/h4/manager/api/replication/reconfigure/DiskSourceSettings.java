/*
 * Immutable wrapper around the list of source-side disk infos, deserialized by Jackson from the
 * diskInfos property. A null list is stored as null and is handled explicitly in both hashCode and
 * equals. As a result, two instances that both hold null are equal and hash alike.
 */
package com.vmware.h4.manager.api.replication.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.SourceDiskInfo;

import java.util.List;

public class DiskSourceSettings {
    public final List<SourceDiskInfo> diskInfos;


    @JsonCreator
    public DiskSourceSettings(@JsonProperty("diskInfos") List<SourceDiskInfo> diskInfos ) {
        this.diskInfos = diskInfos;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Gives the same value as Objects.hash(diskInfos): 31 plus the list's hash, or exactly 31
        // when the list is null.
        result = prime * result + ((diskInfos == null) ? 0 : diskInfos.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DiskSourceSettings other = (DiskSourceSettings) obj;
        if (diskInfos == null) {
            if (other.diskInfos != null)
                return false;
        } else if (!diskInfos.equals(other.diskInfos))
            return false;
        return true;
    }
    
    @Override
    public String toString() {
    	return "DiskSourceSettings [diskInfos=" + diskInfos + "]";
    }
}
