// Stand-in for the virtualization manager's managed object vim.StoragePod (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

public interface StoragePod extends Folder {
}
