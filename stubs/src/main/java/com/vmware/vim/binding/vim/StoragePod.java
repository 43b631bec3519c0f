// Stand-in for the virtualization manager's managed object vim.StoragePod.
package com.vmware.vim.binding.vim;

public interface StoragePod extends Folder {
}
