// Stand-in for the virtualization manager's fault vim.fault.ReplicationFault.
package com.vmware.vim.binding.vim.fault;

public class ReplicationFault extends VimFault {
}
