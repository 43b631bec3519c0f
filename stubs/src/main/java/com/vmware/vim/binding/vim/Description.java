// Stand-in for the virtualization manager's binding type vim.Description.
package com.vmware.vim.binding.vim;

public class Description {
}
