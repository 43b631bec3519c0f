// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualEthernetCard.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualEthernetCard {
}
