// Stand-in for the virtualization manager's binding type vim.vApp.ProductInfo.
package com.vmware.vim.binding.vim.vApp;

public class ProductInfo {
   public int key;
   public String name;
   public String vendor;
   public String version;
}
