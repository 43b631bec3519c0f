// Stand-in for the virtualization manager's managed object hbr.replica.Disk.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Disk extends ManagedObject {
   IdentSpec getDiskIdent();
   boolean isUnconfigured();
   VirtualMachine.DrmInfo getDrmInfo();
}
