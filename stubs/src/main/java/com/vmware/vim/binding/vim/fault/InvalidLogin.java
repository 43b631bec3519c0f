// Stand-in for the virtualization manager's fault vim.fault.InvalidLogin.
package com.vmware.vim.binding.vim.fault;

public class InvalidLogin extends VimFault {
}
