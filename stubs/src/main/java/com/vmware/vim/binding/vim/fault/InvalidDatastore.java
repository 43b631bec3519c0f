// Stand-in for the virtualization manager's fault vim.fault.InvalidDatastore.
package com.vmware.vim.binding.vim.fault;

public class InvalidDatastore extends VimFault {
}
