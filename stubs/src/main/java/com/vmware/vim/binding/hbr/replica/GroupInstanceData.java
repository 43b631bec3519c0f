// Stand-in for the virtualization manager's binding type hbr.replica.GroupInstanceData.
package com.vmware.vim.binding.hbr.replica;

public class GroupInstanceData {
   public String key;
   public long sequenceNumber;
   public InstanceStats instanceStats;
   public VirtualMachineInstance.QuiescedType quiescedType;
   public Boolean pinned;

   public static class InstanceStats {
      public String timestamp;
      public long transferBytes;
      public long transferSeconds;

      public String getTimestamp() { return timestamp; }
      public long getTransferBytes() { return transferBytes; }
      public long getTransferSeconds() { return transferSeconds; }
   }
}
