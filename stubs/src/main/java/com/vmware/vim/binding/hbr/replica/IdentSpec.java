// Stand-in for the virtualization manager's binding type hbr.replica.IdentSpec.
package com.vmware.vim.binding.hbr.replica;

public class IdentSpec {
   public String id;
   public Location location;

   public IdentSpec() {
   }

   public IdentSpec(String id, Location location) {
      this.id = id;
      this.location = location;
   }

}
