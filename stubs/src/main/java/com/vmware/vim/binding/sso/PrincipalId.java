// Stand-in for the virtualization manager's binding type sso.PrincipalId.
package com.vmware.vim.binding.sso;

public class PrincipalId {
}
