// Stand-in for the virtualization manager's binding type vim.encryption.CryptoSpecEncrypt.
package com.vmware.vim.binding.vim.encryption;

public class CryptoSpecEncrypt {
}
