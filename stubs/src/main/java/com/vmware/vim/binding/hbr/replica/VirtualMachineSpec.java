// Stand-in for the virtualization manager's binding type hbr.replica.VirtualMachineSpec.
package com.vmware.vim.binding.hbr.replica;

public class VirtualMachineSpec {
}
