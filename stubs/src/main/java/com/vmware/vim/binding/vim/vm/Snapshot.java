// Stand-in for the virtualization manager's managed object vim.vm.Snapshot.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Snapshot extends ManagedObject {
   ConfigInfo getConfig();
   ManagedObjectReference remove(boolean removeChildren, Boolean consolidate);
}
