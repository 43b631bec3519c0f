// Stand-in for the virtualization manager's binding type vim.encryption.CryptoKeyId.
package com.vmware.vim.binding.vim.encryption;

public class CryptoKeyId {
   public String keyId;
   public KeyProviderId providerId;

   public CryptoKeyId() {
   }

   public CryptoKeyId(String keyId, KeyProviderId providerId) {
      this.keyId = keyId;
      this.providerId = providerId;
   }

}
