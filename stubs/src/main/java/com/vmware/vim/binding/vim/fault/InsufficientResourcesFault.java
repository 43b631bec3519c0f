// Stand-in for the virtualization manager's fault vim.fault.InsufficientResourcesFault.
package com.vmware.vim.binding.vim.fault;

public class InsufficientResourcesFault extends VimFault {
}
