// Stand-in for the virtualization manager's fault hbr.replica.fault.InvalidImageState.
package com.vmware.vim.binding.hbr.replica.fault;

public class InvalidImageState extends HbrFault {
}
