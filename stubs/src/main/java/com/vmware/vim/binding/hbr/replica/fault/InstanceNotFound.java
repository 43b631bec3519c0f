// Stand-in for the virtualization manager's fault hbr.replica.fault.InstanceNotFound.
package com.vmware.vim.binding.hbr.replica.fault;

public class InstanceNotFound extends HbrFault {
   public String instanceId;

   public String getInstanceId() { return instanceId; }
}
