// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualSriovEthernetCard.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualSriovEthernetCard extends VirtualEthernetCard {
}
