// Stand-in for the virtualization manager's managed object hbr.replica.SessionManager.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface SessionManager extends ManagedObject {
   ManagedObjectReference getReplicationManager();
}
