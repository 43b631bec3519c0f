// Stand-in for the virtualization manager's binding type hbr.replica.InstanceQuerySpec.
package com.vmware.vim.binding.hbr.replica;

public class InstanceQuerySpec {
}
