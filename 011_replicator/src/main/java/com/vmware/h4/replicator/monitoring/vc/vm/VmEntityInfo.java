/*
 * Holds one polled snapshot of a VM: its key, disks, network cards, CPU, core and memory figures,
 * power state, name, guest OS and hardware version. The constructor is package-private, so
 * snapshots are built inside this package, as VimPCVmRefresher does. equals and hashCode cover
 * every field, so comparing two snapshots shows whether anything about the VM changed between
 * polls.
 */
package com.vmware.h4.replicator.monitoring.vc.vm;

import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.SourceNicInfo;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.vim.binding.vim.VirtualMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VmEntityInfo
        implements EntityInfo
{
    public final EntityKey key;
    /**
     * Each instance owns its two lists, and the constructor copies entries into them, so later
     * changes to the caller's lists do not reach this object. The lists themselves can still be
     * modified through these public fields.
     */
    public final List<DiskInfo> diskInfos = new ArrayList<>();
    public final List<SourceNicInfo> nicInfos = new ArrayList<>();
    public final Integer numCPU;
    public final Integer numCoresPerCPU;
    /**
     * Megabytes, as read from config.hardware.memoryMB by VimPCVmRefresher.
     */
    public final Integer memoryCapacity;
    public final VirtualMachine.PowerState powerState;
    public final String vmName;
    public final String vmGuestOs;
    public final String hardwareVersion;

    VmEntityInfo(EntityKey key,
                 List<DiskInfo> diskInfos,
                 List<SourceNicInfo> nicInfos,
                 Integer numCPU,
                 Integer numCoresPerCPU,
                 Integer memoryCapacity,
                 VirtualMachine.PowerState powerState,
                 String vmName,
                 String vmGuestOs,
                 String hardwareVersion)
    {
        this.key = key;
        // A null list argument leaves the matching field empty instead of null.
        if (diskInfos != null)
        {
            this.diskInfos.addAll(diskInfos);
        }
        if (nicInfos != null)
        {
            this.nicInfos.addAll(nicInfos);
        }
        this.numCPU = numCPU;
        this.numCoresPerCPU = numCoresPerCPU;
        this.memoryCapacity = memoryCapacity;
        this.powerState = powerState;
        this.vmName = vmName;
        this.vmGuestOs = vmGuestOs;
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public EntityKey getKey()
    {
        return this.key;
    }

    @Override
    public String toString()
    {
        return "VmEntityInfo{" +
            "key=" + key +
            ", diskInfos=" + diskInfos +
            ", nicInfos=" + nicInfos +
            ", numCPU=" + numCPU +
            ", numCoresPerCPU=" + numCoresPerCPU +
            ", memoryCapacity=" + memoryCapacity +
            ", powerState=" + powerState +
            ", vmName='" + vmName + '\'' +
            ", vmGuestOs='" + vmGuestOs + '\'' +
            ", hardwareVersion='" + hardwareVersion + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }
        VmEntityInfo that = (VmEntityInfo) o;
        return Objects.equals(this.key, that.key) &&
            Objects.equals(this.diskInfos, that.diskInfos) &&
            Objects.equals(this.nicInfos, that.nicInfos) &&
            Objects.equals(this.numCPU, that.numCPU) &&
            Objects.equals(this.numCoresPerCPU, that.numCoresPerCPU) &&
            Objects.equals(this.memoryCapacity, that.memoryCapacity) &&
            (this.powerState == that.powerState) &&
            Objects.equals(this.vmName, that.vmName) &&
            Objects.equals(this.vmGuestOs, that.vmGuestOs) &&
            Objects.equals(this.hardwareVersion, that.hardwareVersion);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(key, diskInfos, nicInfos,
            numCPU, numCoresPerCPU, memoryCapacity,
            powerState, vmName, vmGuestOs, hardwareVersion);
    }
}
