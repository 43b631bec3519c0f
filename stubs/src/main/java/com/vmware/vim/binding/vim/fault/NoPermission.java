// Stand-in for the virtualization manager's fault vim.fault.NoPermission.
package com.vmware.vim.binding.vim.fault;

public class NoPermission extends VimFault {
}
