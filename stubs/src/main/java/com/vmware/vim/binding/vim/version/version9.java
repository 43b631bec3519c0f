// Stand-in for the virtualization manager's binding version marker vim.version.version9.
package com.vmware.vim.binding.vim.version;

public class version9 {
}
