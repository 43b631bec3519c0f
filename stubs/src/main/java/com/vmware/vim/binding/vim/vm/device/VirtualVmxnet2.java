// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualVmxnet2.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualVmxnet2 extends VirtualVmxnet {
}
