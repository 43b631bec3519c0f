// Stand-in for the virtualization manager's managed object hbr.replica.Task.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Task extends ManagedObject {
   TaskInfo getInfo();
   void cancel();
}
