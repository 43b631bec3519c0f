// Stand-in for the virtualization manager's managed object vim.FileManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface FileManager extends ManagedObject {
   ManagedObjectReference deleteFile(String name, ManagedObjectReference datacenter);
   void makeDirectory(String name, ManagedObjectReference datacenter, Boolean createParentDirectories);
}
