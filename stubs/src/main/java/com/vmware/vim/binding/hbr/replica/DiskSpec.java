// Stand-in for the virtualization manager's binding type hbr.replica.DiskSpec.
package com.vmware.vim.binding.hbr.replica;

public class DiskSpec {
}
