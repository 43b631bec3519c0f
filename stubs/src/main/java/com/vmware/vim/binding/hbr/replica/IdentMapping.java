// Stand-in for the virtualization manager's binding type hbr.replica.IdentMapping.
package com.vmware.vim.binding.hbr.replica;

public class IdentMapping {
   public String originalId;
   public String newId;

   public IdentMapping() {
   }

   public IdentMapping(String originalId, String newId) {
      this.originalId = originalId;
      this.newId = newId;
   }

}
