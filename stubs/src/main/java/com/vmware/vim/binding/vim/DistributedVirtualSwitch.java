// Stand-in for the virtualization manager's managed object vim.DistributedVirtualSwitch (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface DistributedVirtualSwitch extends ManagedEntity {
   String getUuid();
   ManagedObjectReference[] getPortgroup();
}
