// Stand-in for the virtualization manager's fault vmodl.RuntimeFault.
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends RuntimeException {
}
