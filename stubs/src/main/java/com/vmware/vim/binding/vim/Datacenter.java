// Stand-in for the virtualization manager's managed object vim.Datacenter (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Datacenter extends ManagedEntity {
   ManagedObjectReference getVmFolder();
   ManagedObjectReference getHostFolder();
   ManagedObjectReference getDatastoreFolder();
   ManagedObjectReference getNetworkFolder();
}
