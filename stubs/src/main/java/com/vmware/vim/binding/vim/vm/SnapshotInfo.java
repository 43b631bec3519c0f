// Stand-in for the virtualization manager's binding type vim.vm.SnapshotInfo.
package com.vmware.vim.binding.vim.vm;

public class SnapshotInfo {
}
