// Stand-in for the virtualization manager's binding type vim.vm.VirtualHardware.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;

public class VirtualHardware {
   public int numCPU;
   public int numCoresPerSocket;
   public int memoryMB;
   public VirtualDevice[] device;

   public int getNumCPU() { return numCPU; }
   public int getNumCoresPerSocket() { return numCoresPerSocket; }
   public int getMemoryMB() { return memoryMB; }
   public VirtualDevice[] getDevice() { return device; }
}
