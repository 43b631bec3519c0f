// Stand-in for the virtualization manager's managed object vim.HostSystem (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

public interface HostSystem extends ManagedEntity {
}
