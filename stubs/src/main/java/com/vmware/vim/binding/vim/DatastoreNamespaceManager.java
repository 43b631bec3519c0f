// Stand-in for the virtualization manager's managed object vim.DatastoreNamespaceManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface DatastoreNamespaceManager extends ManagedObject {
}
