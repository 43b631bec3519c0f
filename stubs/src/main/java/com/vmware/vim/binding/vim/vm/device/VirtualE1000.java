// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualE1000.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualE1000 extends VirtualEthernetCard {
}
