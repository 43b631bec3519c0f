// Stand-in for the virtualization manager's fault vim.fault.OutOfBounds.
package com.vmware.vim.binding.vim.fault;

public class OutOfBounds extends VimFault {
}
