// Stand-in for the virtualization manager's binding type hbr.replica.InstanceQuerySpecEx.
package com.vmware.vim.binding.hbr.replica;

public class InstanceQuerySpecEx {
}
