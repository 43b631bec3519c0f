// Stand-in for the virtualization manager's binding type hbr.replica.InstanceQuerySpecEx.
package com.vmware.vim.binding.hbr.replica;

public class InstanceQuerySpecEx {
   public int offset;
   public int limit;

   public InstanceQuerySpecEx() {
   }

   public InstanceQuerySpecEx(int offset, int limit) {
      this.offset = offset;
      this.limit = limit;
   }

}
