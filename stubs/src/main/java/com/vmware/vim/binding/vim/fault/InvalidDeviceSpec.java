// Stand-in for the virtualization manager's fault vim.fault.InvalidDeviceSpec.
package com.vmware.vim.binding.vim.fault;

public class InvalidDeviceSpec extends VmConfigFault {
}
