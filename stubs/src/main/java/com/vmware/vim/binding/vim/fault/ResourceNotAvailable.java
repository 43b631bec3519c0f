// Stand-in for the virtualization manager's fault vim.fault.ResourceNotAvailable.
package com.vmware.vim.binding.vim.fault;

public class ResourceNotAvailable extends VimFault {
}
