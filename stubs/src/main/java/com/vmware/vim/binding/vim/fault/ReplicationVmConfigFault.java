// Stand-in for the virtualization manager's fault vim.fault.ReplicationVmConfigFault.
package com.vmware.vim.binding.vim.fault;

public class ReplicationVmConfigFault extends ReplicationConfigFault {
}
