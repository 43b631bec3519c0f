// Stand-in for the virtualization manager's binding type vim.Tag.
package com.vmware.vim.binding.vim;

public class Tag {
   public String key;

   public String getKey() { return key; }
}
