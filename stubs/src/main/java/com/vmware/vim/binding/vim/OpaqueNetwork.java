// Stand-in for the virtualization manager's managed object vim.OpaqueNetwork (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

public interface OpaqueNetwork extends Network {
}
