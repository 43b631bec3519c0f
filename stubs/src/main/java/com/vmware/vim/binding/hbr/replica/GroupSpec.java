// Stand-in for the virtualization manager's binding type hbr.replica.GroupSpec.
package com.vmware.vim.binding.hbr.replica;

public class GroupSpec {
}
