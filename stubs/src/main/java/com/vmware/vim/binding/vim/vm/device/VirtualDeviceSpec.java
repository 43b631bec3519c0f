// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualDeviceSpec.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualDeviceSpec {
}
