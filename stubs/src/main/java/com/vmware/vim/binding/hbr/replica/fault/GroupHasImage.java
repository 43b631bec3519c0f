// Stand-in for the virtualization manager's fault hbr.replica.fault.GroupHasImage.
package com.vmware.vim.binding.hbr.replica.fault;

public class GroupHasImage extends HbrFault {
}
