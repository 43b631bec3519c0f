// Stand-in for the virtualization manager's managed object vim.dvs.DistributedVirtualPortgroup (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.Network;

public interface DistributedVirtualPortgroup extends Network {
}
