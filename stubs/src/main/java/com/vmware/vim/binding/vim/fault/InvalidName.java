// Stand-in for the virtualization manager's fault vim.fault.InvalidName.
package com.vmware.vim.binding.vim.fault;

public class InvalidName extends VimFault {
}
