// Stand-in for the virtualization manager's fault vim.fault.InvalidDeviceSpec.
package com.vmware.vim.binding.vim.fault;

public class InvalidDeviceSpec extends VmConfigFault {
   public String property;
   public int deviceIndex;

   public String getProperty() { return property; }
   public int getDeviceIndex() { return deviceIndex; }
}
