// Stand-in for the virtualization manager's binding type vim.vApp.VmConfigInfo.
package com.vmware.vim.binding.vim.vApp;

public class VmConfigInfo {
   public ProductInfo[] product;
   public PropertyInfo[] property;
}
