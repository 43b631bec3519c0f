// Stand-in for the virtualization manager's fault vim.fault.VmConfigFault.
package com.vmware.vim.binding.vim.fault;

public class VmConfigFault extends VimFault {
}
