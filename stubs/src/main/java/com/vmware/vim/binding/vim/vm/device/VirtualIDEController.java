// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualIDEController.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualIDEController extends VirtualController {
}
