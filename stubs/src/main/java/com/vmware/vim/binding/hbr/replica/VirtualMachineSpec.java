// Stand-in for the virtualization manager's binding type hbr.replica.VirtualMachineSpec.
package com.vmware.vim.binding.hbr.replica;

public class VirtualMachineSpec {
   public IdentSpec virtualMachineIdent;
   public DiskSpec[] replicatedDisks;

   public VirtualMachineSpec() {
   }

   public VirtualMachineSpec(IdentSpec virtualMachineIdent, DiskSpec[] replicatedDisks) {
      this.virtualMachineIdent = virtualMachineIdent;
      this.replicatedDisks = replicatedDisks;
   }

   public IdentSpec getVirtualMachineIdent() { return virtualMachineIdent; }
   public void setVirtualMachineIdent(IdentSpec virtualMachineIdent) { this.virtualMachineIdent = virtualMachineIdent; }
   public DiskSpec[] getReplicatedDisks() { return replicatedDisks; }
   public void setReplicatedDisks(DiskSpec[] replicatedDisks) { this.replicatedDisks = replicatedDisks; }
}
