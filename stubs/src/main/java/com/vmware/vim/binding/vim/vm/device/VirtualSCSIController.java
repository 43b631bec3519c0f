// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualSCSIController.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualSCSIController extends VirtualController {
}
