// Stand-in for the virtualization manager's managed object hbr.replica.GroupImage.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface GroupImage extends ManagedObject {
   String getInstanceId();
   VirtualMachineImage[] getVirtualMachines();
}
