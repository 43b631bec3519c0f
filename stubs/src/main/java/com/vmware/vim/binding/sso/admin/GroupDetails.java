// Stand-in for the virtualization manager's binding type sso.admin.GroupDetails.
package com.vmware.vim.binding.sso.admin;

public class GroupDetails {
}
