// Stand-in for the virtualization manager's managed object vim.dvs.VmwareDistributedVirtualSwitch (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;

public interface VmwareDistributedVirtualSwitch extends DistributedVirtualSwitch {
}
