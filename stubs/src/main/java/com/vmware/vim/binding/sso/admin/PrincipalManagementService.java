// Stand-in for the virtualization manager's managed object sso.admin.PrincipalManagementService (calls answered by the in-memory inventory).
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PrincipalManagementService extends ManagedObject {
}
