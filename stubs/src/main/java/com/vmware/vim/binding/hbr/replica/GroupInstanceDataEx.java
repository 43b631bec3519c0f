// Stand-in for the virtualization manager's binding type hbr.replica.GroupInstanceDataEx.
package com.vmware.vim.binding.hbr.replica;

public class GroupInstanceDataEx {
}
