// Stand-in for the virtualization manager's binding type hbr.replica.VirtualMachineInstance.
package com.vmware.vim.binding.hbr.replica;

public class VirtualMachineInstance {
}
