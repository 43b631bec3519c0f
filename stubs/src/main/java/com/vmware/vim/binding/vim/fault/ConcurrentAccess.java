// Stand-in for the virtualization manager's fault vim.fault.ConcurrentAccess.
package com.vmware.vim.binding.vim.fault;

public class ConcurrentAccess extends VimFault {
}
