// Stand-in for the virtualization manager's binding type hbr.replica.HostFilePathLocation.
package com.vmware.vim.binding.hbr.replica;

public class HostFilePathLocation {
}
