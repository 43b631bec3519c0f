// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualVmxnet3.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualVmxnet3 extends VirtualVmxnet {
}
