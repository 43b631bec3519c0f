// Stand-in for the virtualization manager's managed object vim.EnvironmentBrowser (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ConfigOptionDescriptor;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Config options keep only version and description of the public type's many fields.
 */
public interface EnvironmentBrowser extends ManagedObject {
   ConfigOptionDescriptor[] queryConfigOptionDescriptor();
   VirtualMachineConfigOption queryConfigOption(String key, ManagedObjectReference host);

   public static class VirtualMachineConfigOption {
      public String version;
      public String description;

      public String getVersion() { return version; }
      public String getDescription() { return description; }
   }
}
