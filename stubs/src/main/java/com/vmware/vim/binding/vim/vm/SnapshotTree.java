// Stand-in for the virtualization manager's binding type vim.vm.SnapshotTree.
package com.vmware.vim.binding.vim.vm;

public class SnapshotTree {
}
