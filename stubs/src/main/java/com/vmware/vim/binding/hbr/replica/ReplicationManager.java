// Stand-in for the virtualization manager's managed object hbr.replica.ReplicationManager.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ReplicationManager extends ManagedObject {
   ManagedObjectReference getPropertyCollector();
   ManagedObjectReference getStorageManager();
   ServerDetails getServerDetails();
   ManagedObjectReference[] getRecentTasks();
   ManagedObjectReference createReplicationGroup(GroupSpec spec);
   ManagedObjectReference loadReplicationGroup(GroupSpec spec);
   ManagedObjectReference[] getReplicationGroups();
}
