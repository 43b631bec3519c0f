// Stand-in for the virtualization manager's fault vim.fault.VimFault.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VimFault extends MethodFault {
}
