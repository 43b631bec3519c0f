// Stand-in for the virtualization manager's binding type vim.vm.SnapshotInfo.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SnapshotInfo {
   public ManagedObjectReference currentSnapshot;
   public SnapshotTree[] rootSnapshotList;

   public ManagedObjectReference getCurrentSnapshot() { return currentSnapshot; }
   public SnapshotTree[] getRootSnapshotList() { return rootSnapshotList; }
}
