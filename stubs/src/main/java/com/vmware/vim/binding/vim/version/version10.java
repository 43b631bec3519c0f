// Stand-in for the virtualization manager's binding version marker vim.version.version10.
package com.vmware.vim.binding.vim.version;

public class version10 {
}
