/*
 * Records the changes seen for one virtual machine, identified by a managed object reference. CPU
 * count, cores per CPU, memory capacity, power state and name are Optionals, and an empty Optional
 * means that setting is not part of the update. Disk and NIC changes are split into added, changed
 * and removed lists. Jackson builds instances through the annotated constructor, which passes
 * every argument through the matching setter. hasUpdate reports whether anything at all was
 * recorded.
 */
package com.vmware.h4.replicator.monitoring.vc.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.SourceNicInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class VmUpdateInfo {
   public final ManagedObjectReference vmRef;
   /**
    * The Integer setters wrap their argument with Optional.ofNullable, so a present value never
    * holds null and passing null clears it.
    */
   private Optional<Integer> numCpu = Optional.empty();
   private Optional<Integer> numCoresPerCPU = Optional.empty();
   private Optional<Integer> memoryCapacity = Optional.empty();
   private Optional<VirtualMachine.PowerState> powerState = Optional.empty();
   /**
    * The lists start empty, so an instance from the one-argument constructor reports no disk or
    * NIC change until a setter replaces them.
    */
   private List<DiskInfo> addedDisks = new ArrayList<>();
   private List<DiskInfo> changedDisks = new ArrayList<>();
   private List<DiskInfo> removedDisks = new ArrayList<>();
   private List<SourceNicInfo> addedNics = new ArrayList<>();
   private List<SourceNicInfo> changedNics = new ArrayList<>();
   private List<SourceNicInfo> removedNics = new ArrayList<>();
   private Optional<String> vmName = Optional.empty();

   /**
    * Starts with no recorded change; callers then fill in only what differs.
    */
   public VmUpdateInfo(ManagedObjectReference vmRef) {
      this.vmRef = vmRef;
   }

   /**
    * Jackson entry point: because each argument goes through its setter, a missing or null scalar
    * becomes an empty Optional rather than a null field.
    */
   @JsonCreator
   public VmUpdateInfo(
         @JsonProperty ManagedObjectReference vmRef,
         @JsonProperty Integer numCpu,
         @JsonProperty Integer numCoresPerCPU,
         @JsonProperty Integer memoryCapacity,
         @JsonProperty VirtualMachine.PowerState powerState,
         @JsonProperty List<DiskInfo> addedDisks,
         @JsonProperty List<DiskInfo> changedDisks,
         @JsonProperty List<DiskInfo> removedDisks,
         @JsonProperty List<SourceNicInfo> addedNics,
         @JsonProperty List<SourceNicInfo> changedNics,
         @JsonProperty List<SourceNicInfo> removeNics,
         @JsonProperty String vmName
   ) {
      this(vmRef);
      setNumCpu(numCpu);
      setNumCoresPerCPU(numCoresPerCPU);
      setMemoryCapacity(memoryCapacity);
      setPowerState(powerState);
      setAddedDisks(addedDisks);
      setChangedDisks(changedDisks);
      setRemovedDisks(removedDisks);
      setAddedNics(addedNics);
      setChangedNics(changedNics);
      setRemovedNics(removeNics);
      setVmName(vmName);
   }

   public List<DiskInfo> getAddedDisks() {
      return addedDisks;
   }

   public List<DiskInfo> getChangedDisks() {
      return changedDisks;
   }

   public List<DiskInfo> getRemovedDisks() {
      return removedDisks;
   }

   /**
    * Stores the caller's list reference, so the getter hands back that same list and later edits
    * to it show through.
    */
   public void setAddedDisks(List<DiskInfo> addedDisks) {
      this.addedDisks = addedDisks;
   }

   public void setChangedDisks(List<DiskInfo> changedDisks) {
      this.changedDisks = changedDisks;
   }

   public void setRemovedDisks(List<DiskInfo> removedDisks) {
      this.removedDisks = removedDisks;
   }

   public List<SourceNicInfo> getAddedNics() {
      return addedNics;
   }

   public void setAddedNics(List<SourceNicInfo> addedNics) {
      this.addedNics = addedNics;
   }

   public List<SourceNicInfo> getChangedNics() {
      return changedNics;
   }

   public void setChangedNics(List<SourceNicInfo> changedNics) {
      this.changedNics = changedNics;
   }

   public List<SourceNicInfo> getRemovedNics() {
      return removedNics;
   }

   public void setRemovedNics(List<SourceNicInfo> removedNics) {
      this.removedNics = removedNics;
   }

   /**
    * True as soon as one list is non-empty or one Optional is present. For example, an update
    * holding only a new power state returns true, while a fresh instance returns false.
    */
   public boolean hasUpdate() {
      return !addedDisks.isEmpty() || !changedDisks.isEmpty() || !removedDisks.isEmpty()
            || !addedNics.isEmpty() || !changedNics.isEmpty() || !removedNics.isEmpty()
            || numCpu.isPresent() || numCoresPerCPU.isPresent() || memoryCapacity.isPresent()
            || powerState.isPresent() || vmName.isPresent();
   }

   public Optional<Integer> getNumCpu() {
      return numCpu;
   }

   public Optional<Integer> getNumCoresPerCPU() {
      return numCoresPerCPU;
   }

   /**
    * Passing null marks cores per CPU as unchanged for this update.
    */
   public void setNumCoresPerCPU(Integer numCoresPerCPU) {
      this.numCoresPerCPU = Optional.ofNullable(numCoresPerCPU);
   }

   public void setNumCpu(Integer numCpu) {
      this.numCpu = Optional.ofNullable(numCpu);
   }

   public Optional<Integer> getMemoryCapacity() {
      return memoryCapacity;
   }

   /**
    * Passing null leaves memory capacity out of the update.
    */
   public void setMemoryCapacity(Integer memoryCapacity) {
      this.memoryCapacity = Optional.ofNullable(memoryCapacity);
   }

   public Optional<VirtualMachine.PowerState> getPowerState() {
      return powerState;
   }

   /**
    * Passing null means the power state did not change.
    */
   public void setPowerState(VirtualMachine.PowerState powerState) {
      this.powerState = Optional.ofNullable(powerState);
   }

   public Optional<String> getVmName() {
      return vmName;
   }

   /**
    * Passing null leaves the name out, so it alone no longer counts toward hasUpdate.
    */
   public void setVmName(String vmName) {
      this.vmName = Optional.ofNullable(vmName);
   }
}
