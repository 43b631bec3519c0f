// Stand-in for the virtualization manager's binding type vim.encryption.CryptoKeyResult.
package com.vmware.vim.binding.vim.encryption;

public class CryptoKeyResult {
   public CryptoKeyId keyId;
   public boolean success;
   public String reason;

   public boolean isSuccess() { return success; }
}
