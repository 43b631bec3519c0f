// Stand-in for the virtualization manager's binding type sso.admin.Group.
package com.vmware.vim.binding.sso.admin;

public class Group {
}
