/*
 * Immutable JSON-bound snapshot of a VM's virtual hardware: the VmRef it belongs to, CPU,
 * cores-per-socket and memory counts, power state, disk and NIC lists, and a hardware version
 * string. The counts are boxed Integers, so any of them can be null, and equals, hashCode and
 * toString handle null through Objects or string concatenation. VmConfigInfo nests an instance as
 * hwInfo, so this class's equality feeds into that one's.
 */
package com.vmware.h4.replicator.api.monitoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.SourceNicInfo;
import com.vmware.h4.replicator.api.inventory.VmPowerState;

import java.util.List;
import java.util.Objects;

public class VirtualHardwareInfo {
   public final VmRef vmRef;

   /**
    * Because these are boxed, a value missing from the JSON stays null instead of becoming 0.
    */
   public final Integer numCpu;
   public final Integer numCoresPerSocket;
   public final Integer memoryCapacity;

   public final VmPowerState powerState;

   /**
    * The lists are kept as passed. Equality compares them element by element in order, so the same
    * disks listed in a different order make two instances unequal.
    */
   public final List<DiskInfo> disks;
   public final List<SourceNicInfo> nics;

   @Since("4.5")
   public final String hardwareVersion;

   @JsonCreator
   public VirtualHardwareInfo(
         @JsonProperty("vmRef") VmRef vmRef,
         @JsonProperty("numCpu") Integer numCpu,
         @JsonProperty("numCoresPerSocket") Integer numCoresPerSocket,
         @JsonProperty("memoryCapacity") Integer memoryCapacity,
         @JsonProperty("powerState") VmPowerState powerState,
         @JsonProperty("disks") List<DiskInfo> disks,
         @JsonProperty("nics") List<SourceNicInfo> nics,
         @JsonProperty("hardwareVersion") String hardwareVersion)
   {
      this.vmRef = vmRef;
      this.numCpu = numCpu;
      this.numCoresPerSocket = numCoresPerSocket;
      this.memoryCapacity = memoryCapacity;
      this.powerState = powerState;
      this.disks = disks;
      this.nics = nics;
      this.hardwareVersion = hardwareVersion;
   }

   @Override
   public String toString() {
      return "VirtualHardwareInfo{" +
            "vmRef=" + vmRef +
            ", numCpu=" + numCpu +
            ", numCoresPerSocket=" + numCoresPerSocket +
            ", memoryCapacity=" + memoryCapacity +
            ", powerState=" + powerState +
            ", disks=" + disks +
            ", nics=" + nics +
            ", hardwareVersion='" + hardwareVersion + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VirtualHardwareInfo that = (VirtualHardwareInfo) o;
      return Objects.equals(vmRef, that.vmRef) &&
            Objects.equals(numCpu, that.numCpu) &&
            Objects.equals(numCoresPerSocket, that.numCoresPerSocket) &&
            Objects.equals(memoryCapacity, that.memoryCapacity) &&
            powerState == that.powerState &&
            Objects.equals(disks, that.disks) &&
            Objects.equals(nics, that.nics) &&
            Objects.equals(hardwareVersion, that.hardwareVersion);
   }

   @Override
   public int hashCode() {
      // Objects.hash covers the same eight fields that equals compares, which keeps the two
      // consistent.
      return Objects.hash(vmRef, numCpu, numCoresPerSocket, memoryCapacity, powerState, disks, nics, hardwareVersion);
   }
}
