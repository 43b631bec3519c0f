// Stand-in for the virtualization manager's binding type vim.vm.device.VirtualController.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualController extends VirtualDevice {
   public int busNumber;
   public int[] device;

   public int getBusNumber() { return busNumber; }
   public int[] getDevice() { return device; }
}
