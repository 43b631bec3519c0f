// Stand-in for the virtualization manager's managed object vim.Datacenter.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Datacenter extends ManagedEntity {
   ManagedObjectReference getVmFolder();
   ManagedObjectReference getHostFolder();
   ManagedObjectReference getDatastoreFolder();
   ManagedObjectReference getNetworkFolder();
}
