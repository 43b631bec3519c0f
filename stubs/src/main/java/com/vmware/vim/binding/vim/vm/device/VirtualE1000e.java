// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualE1000e.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualE1000e extends VirtualEthernetCard {
}
