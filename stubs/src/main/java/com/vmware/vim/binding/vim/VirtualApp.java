// Stand-in for the virtualization manager's managed object vim.VirtualApp.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VirtualApp extends ResourcePool {
   ManagedObjectReference getParentVApp();
}
