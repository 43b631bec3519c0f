// Stand-in for the virtualization manager's fault hbr.replica.fault.InvalidState.
package com.vmware.vim.binding.hbr.replica.fault;

public class InvalidState extends HbrFault {
}
