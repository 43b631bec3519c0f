// Stand-in for the virtualization manager's managed object hbr.replica.StorageManager.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface StorageManager extends ManagedObject {
   ManagedObjectReference enableHostAsync(HostSpec spec);
   ManagedObjectReference[] getEnabledHostsList();
}
