// Stand-in for the virtualization manager's binding type vim.vm.SnapshotTree.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class SnapshotTree {
   public ManagedObjectReference snapshot;
   public String name;
   public String description;
   public SnapshotTree[] childSnapshotList;

   public ManagedObjectReference getSnapshot() { return snapshot; }
   public String getName() { return name; }
   public String getDescription() { return description; }
   public SnapshotTree[] getChildSnapshotList() { return childSnapshotList; }
}
