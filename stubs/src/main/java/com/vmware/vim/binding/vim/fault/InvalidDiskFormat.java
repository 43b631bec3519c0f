// Stand-in for the virtualization manager's fault vim.fault.InvalidDiskFormat.
package com.vmware.vim.binding.vim.fault;

public class InvalidDiskFormat extends VmConfigFault {
}
