// Stand-in for the virtualization manager's fault vim.fault.FileFault.
package com.vmware.vim.binding.vim.fault;

public class FileFault extends VimFault {
}
