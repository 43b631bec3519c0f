// Stand-in for the virtualization manager's managed object vim.ResourcePool.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ResourcePool extends ManagedEntity {
   ManagedObjectReference getOwner();
   ManagedObjectReference[] getResourcePool();
   ManagedObjectReference[] getVm();
}
