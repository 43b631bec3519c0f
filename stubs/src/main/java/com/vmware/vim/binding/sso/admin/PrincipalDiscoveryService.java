// Stand-in for the sign-in service's managed object sso.admin.PrincipalDiscoveryService.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.sso.PrincipalId;

public interface PrincipalDiscoveryService {
   Group[] findNestedParentGroups(PrincipalId userId);
}
