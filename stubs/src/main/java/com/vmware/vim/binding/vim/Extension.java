// Stand-in for the virtualization manager's binding type vim.Extension.
package com.vmware.vim.binding.vim;

public class Extension {
}
