// Stand-in for the virtualization manager's binding type hbr.replica.VirtualMachineImage.
package com.vmware.vim.binding.hbr.replica;

public class VirtualMachineImage {
}
