package com.vmware.h4.manager.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.inventory.ConnectionState;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.NicInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.inventory.VmPowerState;

import java.util.List;
import java.util.Objects;

/**
 * Adds isDmReplicated to VmInfo. Every other value goes through to the superclass unchanged.
 */
public class VcVmInfo extends VmInfo  {
    /**
     * Boxed so that a JSON payload without the key leaves it null, which stays distinct from
     * false.
     */
    @Since("4.5")
    public final Boolean isDmReplicated; 
    
    /**
     * Ctor.
     *
     * @param id
     *    unique persistent identifier of virtual machine
     * @param vcId
     *    The self-documented id that we use to refer to the virtual machine in native vCenter API
     * @param name
     *    The name of the virtual machine
     * @param hardwareVersion
     *    The version of the virtual machine hardware
     * @param cpus
     *    The number of CPUs of the virtual machine
     * @param memory
     *    The amount of memory of the virtual machine in MiB
     * @param powerState
     *    The power state of the virtual machine
     * @param disks
     *    The disks that currently exist on this VM
     * @param nics
     *    The NICs that currently exist on this VM
     * @param cryptoKey
     *    The crypto key that is currently assigned to the VM
     * @param isHbrReplicated
     *    Indicates whether this virtual machine is known to be replicated using HBR or not
     * @param connectionState
     *    The connectionState.
     * @param numCoresPerSocket
     *    The number of cores per socket or null for a default configuration.
     */
    @JsonCreator
    public VcVmInfo(
            @JsonProperty("id") String id,
            @JsonProperty("vcId") String vcId,
            @JsonProperty("name") String name,
            @JsonProperty("hardwareVersion") String hardwareVersion,
            @JsonProperty("cpus") int cpus,
            @JsonProperty("memory") int memory,
            @JsonProperty("powerState") VmPowerState powerState,
            @JsonProperty("disks") List<DiskInfo> disks,
            @JsonProperty("nics") List<NicInfo> nics,
            @JsonProperty("cryptoKey") CryptoKey cryptoKey,
            @JsonProperty("isHbrReplicated") Boolean isHbrReplicated,
            @JsonProperty("connectionState") ConnectionState connectionState,
            @JsonProperty("numCoresPerSocket") Integer numCoresPerSocket, 
            @JsonProperty("isDmReplicated") Boolean isDmReplicated) {
        // Arguments are passed in the superclass order. Because several neighbours share a type, a
        // swap would still compile.
        super(id, vcId, name, hardwareVersion, cpus, memory, powerState, disks, nics, cryptoKey, isHbrReplicated,
            connectionState, numCoresPerSocket);
        this.isDmReplicated = isDmReplicated;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass means a plain VmInfo with matching fields is never equal to a VcVmInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        VcVmInfo vcVmInfo = (VcVmInfo) o;
        return Objects.equals(isDmReplicated, vcVmInfo.isDmReplicated);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash so that objects equal under equals, inherited fields
        // included, also hash alike.
        return Objects.hash(super.hashCode(), isDmReplicated);
    }

    @Override
    public String toString() {
        // Lists the inherited fields too, so one line shows the whole VM.
        return "VcVmInfo{" +
            ", isDmReplicated=" + isDmReplicated +
            ", id='" + id + '\'' +
            ", vcId='" + vcId + '\'' +
            ", name='" + name + '\'' +
            ", hardwareVersion='" + hardwareVersion + '\'' +
            ", cpus=" + cpus +
            ", memory=" + memory +
            ", powerState=" + powerState +
            ", disks=" + disks +
            ", nics=" + nics +
            ", cryptoKey=" + cryptoKey +
            ", isHbrReplicated=" + isHbrReplicated +
            ", connectionState=" + connectionState +
            ", numCoresPerSocket=" + numCoresPerSocket +
            '}';
    }
}
