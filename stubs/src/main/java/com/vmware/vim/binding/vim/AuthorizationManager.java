// Stand-in for the virtualization manager's managed object vim.AuthorizationManager (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface AuthorizationManager extends ManagedObject {
}
