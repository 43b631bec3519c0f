// Stand-in for the virtualization manager's managed object vim.Task.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Task extends ManagedObject {
   TaskInfo getInfo();
   void cancelTask();
}
