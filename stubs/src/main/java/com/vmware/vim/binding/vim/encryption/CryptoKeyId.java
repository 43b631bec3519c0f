// Stand-in for the virtualization manager's binding type vim.encryption.CryptoKeyId.
package com.vmware.vim.binding.vim.encryption;

public class CryptoKeyId {
}
