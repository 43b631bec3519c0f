// Stand-in for the virtualization manager's managed object vim.HbrManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public interface HbrManager extends ManagedObject {
   ManagedObjectReference enableReplication(ManagedObjectReference vm, ReplicationConfigSpec spec);
   ManagedObjectReference disableReplication(ManagedObjectReference vm);
   ManagedObjectReference reconfigureReplication(ManagedObjectReference vm, ReplicationConfigSpec spec);
   ManagedObjectReference pauseReplication(ManagedObjectReference vm);
   ManagedObjectReference resumeReplication(ManagedObjectReference vm);
   ManagedObjectReference createInstance(ManagedObjectReference vm, String instanceKey);
   ManagedObjectReference startOfflineInstance(ManagedObjectReference vm, String instanceKey);
   ManagedObjectReference stopOfflineInstance(ManagedObjectReference vm, String instanceKey);
   ReplicationConfigSpec retrieveReplicationConfig(ManagedObjectReference vm);
   ReplicationVmInfo queryReplicationState(ManagedObjectReference vm);

   public static class ReplicationVmInfo {
      public String state;
      public ProgressInfo progressInfo;
      public MethodFault faultInfo;

      public String getState() { return state; }
      public ProgressInfo getProgressInfo() { return progressInfo; }
      public MethodFault getFaultInfo() { return faultInfo; }

      public enum State {
         none, paused, syncing, idle, active, error
      }

      public static class ProgressInfo {
         public int progress;
         public long bytesTransferred;
         public long bytesToTransfer;

         public int getProgress() { return progress; }
         public long getBytesTransferred() { return bytesTransferred; }
         public long getBytesToTransfer() { return bytesToTransfer; }
         public long checksumTotalBytes;
         public long checksumComparedBytes;
         public long getChecksumTotalBytes() { return checksumTotalBytes; }
         public long getChecksumComparedBytes() { return checksumComparedBytes; }
      }
   }
}
