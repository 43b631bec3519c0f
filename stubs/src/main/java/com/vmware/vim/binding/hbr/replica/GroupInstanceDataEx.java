// Stand-in for the virtualization manager's binding type hbr.replica.GroupInstanceDataEx.
package com.vmware.vim.binding.hbr.replica;

public class GroupInstanceDataEx extends GroupInstanceData {
   public VirtualMachineInstance[] virtualMachines;

   public VirtualMachineInstance[] getVirtualMachines() { return virtualMachines; }
   public String getKey() { return key; }
   public long getSequenceNumber() { return sequenceNumber; }
   public InstanceStats getInstanceStats() { return instanceStats; }
   public VirtualMachineInstance.QuiescedType getQuiescedType() { return quiescedType; }
}
