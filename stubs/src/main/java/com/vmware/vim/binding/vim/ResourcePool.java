// Stand-in for the virtualization manager's managed object vim.ResourcePool (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ResourcePool extends ManagedEntity {
   ManagedObjectReference getOwner();
   ManagedObjectReference[] getResourcePool();
   ManagedObjectReference[] getVm();
}
