// Stand-in for the virtualization manager's managed object vim.DatastoreNamespaceManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface DatastoreNamespaceManager extends ManagedObject {
   String CreateDirectory(ManagedObjectReference datastore, String displayName, String policy, Long size);
   void DeleteDirectory(ManagedObjectReference datacenter, String datastorePath);
   String ConvertNamespacePathToUuidPath(ManagedObjectReference datacenter, String namespaceUrl);
}
