// Stand-in for the virtualization manager's binding type vim.vApp.PropertyInfo.
package com.vmware.vim.binding.vim.vApp;

public class PropertyInfo {
   public int key;
   public String id;
   public String value;
   public String label;
}
