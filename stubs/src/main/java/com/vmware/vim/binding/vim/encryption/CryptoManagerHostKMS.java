// Stand-in for the virtualization manager's managed object vim.encryption.CryptoManagerHostKMS.
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface CryptoManagerHostKMS extends ManagedObject {
   CryptoKeyResult[] sendKeysWithRefCnt(CryptoKeyId[] keys, String tag);
}
