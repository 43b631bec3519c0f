// Stand-in for the virtualization manager's managed object vim.Network.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Network extends ManagedEntity {
   ManagedObjectReference[] getHost();
   ManagedObjectReference[] getVm();
}
