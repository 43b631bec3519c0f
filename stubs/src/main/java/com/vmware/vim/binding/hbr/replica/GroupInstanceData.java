// Stand-in for the virtualization manager's binding type hbr.replica.GroupInstanceData.
package com.vmware.vim.binding.hbr.replica;

public class GroupInstanceData {
}
