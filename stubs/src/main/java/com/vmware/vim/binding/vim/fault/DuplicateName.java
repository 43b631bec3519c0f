// Stand-in for the virtualization manager's fault vim.fault.DuplicateName.
package com.vmware.vim.binding.vim.fault;

public class DuplicateName extends VimFault {
}
