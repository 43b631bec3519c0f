// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualNVMEController.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualNVMEController extends VirtualController {
}
