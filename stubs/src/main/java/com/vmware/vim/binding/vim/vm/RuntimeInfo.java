// Stand-in for the virtualization manager's binding type vim.vm.RuntimeInfo.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class RuntimeInfo {
   public ManagedObjectReference host;
   public VirtualMachine.ConnectionState connectionState;
   public VirtualMachine.PowerState powerState;

   public ManagedObjectReference getHost() { return host; }
   public VirtualMachine.ConnectionState getConnectionState() { return connectionState; }
   public VirtualMachine.PowerState getPowerState() { return powerState; }
}
