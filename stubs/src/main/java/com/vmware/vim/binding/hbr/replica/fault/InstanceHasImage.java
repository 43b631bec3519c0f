// Stand-in for the virtualization manager's fault hbr.replica.fault.InstanceHasImage.
package com.vmware.vim.binding.hbr.replica.fault;

public class InstanceHasImage extends HbrFault {
}
