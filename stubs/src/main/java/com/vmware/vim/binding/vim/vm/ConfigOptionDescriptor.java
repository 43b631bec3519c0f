// Stand-in for the virtualization manager's binding type vim.vm.ConfigOptionDescriptor.
package com.vmware.vim.binding.vim.vm;

public class ConfigOptionDescriptor {
   public String key;
   public String description;
   public boolean createSupported;
   public boolean defaultConfigOption;
}
