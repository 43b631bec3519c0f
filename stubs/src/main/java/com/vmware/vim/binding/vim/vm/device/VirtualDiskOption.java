// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualDiskOption.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualDiskOption {

   public enum CompatibilityMode {
      virtualMode, physicalMode
   }
}
