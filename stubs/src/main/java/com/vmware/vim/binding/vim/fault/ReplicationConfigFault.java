// Stand-in for the virtualization manager's fault vim.fault.ReplicationConfigFault.
package com.vmware.vim.binding.vim.fault;

public class ReplicationConfigFault extends ReplicationFault {
}
