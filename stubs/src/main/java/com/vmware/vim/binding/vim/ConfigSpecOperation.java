// Stand-in for the virtualization manager's binding type vim.ConfigSpecOperation.
package com.vmware.vim.binding.vim;

public enum ConfigSpecOperation {
   add, edit, remove
}
