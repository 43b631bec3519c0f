// Stand-in for the virtualization manager's binding type vim.encryption.CryptoSpecEncrypt.
package com.vmware.vim.binding.vim.encryption;

public class CryptoSpecEncrypt {
   public CryptoKeyId cryptoKeyId;

   public CryptoSpecEncrypt() {
   }

   public CryptoSpecEncrypt(CryptoKeyId cryptoKeyId) {
      this.cryptoKeyId = cryptoKeyId;
   }

}
