// Stand-in for the virtualization manager's managed object vim.encryption.CryptoManagerKmip (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface CryptoManagerKmip extends ManagedObject {
}
