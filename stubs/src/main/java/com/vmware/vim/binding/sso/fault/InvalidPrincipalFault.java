// Stand-in for the virtualization manager's fault sso.fault.InvalidPrincipalFault.
package com.vmware.vim.binding.sso.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidPrincipalFault extends MethodFault {
}
