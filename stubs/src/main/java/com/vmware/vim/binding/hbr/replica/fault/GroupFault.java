// Stand-in for the virtualization manager's fault hbr.replica.fault.GroupFault.
package com.vmware.vim.binding.hbr.replica.fault;

public class GroupFault extends HbrFault {
}
