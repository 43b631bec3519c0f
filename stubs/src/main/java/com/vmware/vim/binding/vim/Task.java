// Stand-in for the virtualization manager's managed object vim.Task (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Task extends ManagedObject {
   TaskInfo getInfo();
   void cancelTask();
}
