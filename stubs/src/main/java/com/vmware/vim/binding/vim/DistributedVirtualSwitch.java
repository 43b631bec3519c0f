// Stand-in for the virtualization manager's managed object vim.DistributedVirtualSwitch (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

public interface DistributedVirtualSwitch extends ManagedEntity {
}
