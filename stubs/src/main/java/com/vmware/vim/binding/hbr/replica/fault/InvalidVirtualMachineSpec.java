// Stand-in for the virtualization manager's fault hbr.replica.fault.InvalidVirtualMachineSpec.
package com.vmware.vim.binding.hbr.replica.fault;

public class InvalidVirtualMachineSpec extends HbrFault {
}
