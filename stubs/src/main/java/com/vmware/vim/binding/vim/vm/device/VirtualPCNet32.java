// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualPCNet32.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualPCNet32 extends VirtualEthernetCard {
}
