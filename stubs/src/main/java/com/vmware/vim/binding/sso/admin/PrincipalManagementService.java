// Stand-in for the sign-in service's managed object sso.admin.PrincipalManagementService.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;

public interface PrincipalManagementService {
   PrincipalId createLocalGroup(String groupName, GroupDetails details);
}
