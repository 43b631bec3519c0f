// Stand-in for the virtualization manager's binding type hbr.replica.DormantRepSpec.
package com.vmware.vim.binding.hbr.replica;

public class DormantRepSpec {
   public String groupId;
   public IdentMapping[] diskMappings;
}
