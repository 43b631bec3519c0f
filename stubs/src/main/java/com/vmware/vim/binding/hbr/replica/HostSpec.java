// Stand-in for the virtualization manager's binding type hbr.replica.HostSpec.
package com.vmware.vim.binding.hbr.replica;

public class HostSpec {
   public String id;
   public String name;
   public String[] addresses;
   public String thumbprint;

   public HostSpec() {
   }

   public HostSpec(String id, String name, String[] addresses, String thumbprint) {
      this.id = id;
      this.name = name;
      this.addresses = addresses;
      this.thumbprint = thumbprint;
   }

}
