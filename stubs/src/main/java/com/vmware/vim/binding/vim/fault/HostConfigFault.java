// Stand-in for the virtualization manager's fault vim.fault.HostConfigFault.
package com.vmware.vim.binding.vim.fault;

public class HostConfigFault extends VimFault {
}
