// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualVmxnet.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualVmxnet extends VirtualEthernetCard {
}
