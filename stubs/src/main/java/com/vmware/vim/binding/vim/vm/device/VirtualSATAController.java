// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualSATAController.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualSATAController extends VirtualController {
}
