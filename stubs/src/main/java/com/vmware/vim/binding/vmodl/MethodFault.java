// Stand-in for the virtualization manager's fault vmodl.MethodFault.
package com.vmware.vim.binding.vmodl;

public class MethodFault extends RuntimeException {
}
