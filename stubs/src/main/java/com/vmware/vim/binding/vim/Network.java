// Stand-in for the virtualization manager's managed object vim.Network (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Network extends ManagedEntity {
   ManagedObjectReference[] getHost();
   ManagedObjectReference[] getVm();
}
