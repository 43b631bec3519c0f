// Stand-in for the virtualization manager's managed object vim.VirtualMachine (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

public interface VirtualMachine extends ManagedEntity {
}
