// Stand-in for the virtualization manager's managed object vim.Folder (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Folder extends ManagedEntity {
   ManagedObjectReference[] getChildEntity();
   ManagedObjectReference registerVm(String path, String name, boolean asTemplate, ManagedObjectReference pool, ManagedObjectReference host);
}
