// Stand-in for the virtualization manager's binding version marker vim.version.version11.
package com.vmware.vim.binding.vim.version;

public class version11 {
}
