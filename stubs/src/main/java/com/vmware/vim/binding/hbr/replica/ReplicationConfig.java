// Stand-in for the virtualization manager's binding type hbr.replica.ReplicationConfig.
package com.vmware.vim.binding.hbr.replica;

public class ReplicationConfig {
}
