// Stand-in for the virtualization manager's binding type vim.encryption.KeyProviderId.
package com.vmware.vim.binding.vim.encryption;

public class KeyProviderId {
   public String id;

   public KeyProviderId() {
   }

   public KeyProviderId(String id) {
      this.id = id;
   }

   public String getId() { return id; }
}
