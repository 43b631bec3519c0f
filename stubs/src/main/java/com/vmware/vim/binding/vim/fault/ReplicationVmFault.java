// Stand-in for the virtualization manager's fault vim.fault.ReplicationVmFault.
package com.vmware.vim.binding.vim.fault;

public class ReplicationVmFault extends ReplicationFault {
}
