// Stand-in for the virtualization manager's fault vim.fault.ReplicationVmFault.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ReplicationVmFault extends ReplicationFault {
   public String reason;
   public String state;
   public String instanceId;
   public ManagedObjectReference vm;

   public String getReason() { return reason; }
   public String getState() { return state; }
   public String getInstanceId() { return instanceId; }
   public ManagedObjectReference getVm() { return vm; }

   public enum ReasonForFault {
      notConfigured, poweredOff, suspended, poweredOn, offlineReplicating, invalidState, invalidInstanceId, closeDiskError, groupExist
   }
}
