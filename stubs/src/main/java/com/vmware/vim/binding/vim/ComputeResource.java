// Stand-in for the virtualization manager's managed object vim.ComputeResource (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ComputeResource extends ManagedEntity {
   ManagedObjectReference getResourcePool();
   ManagedObjectReference[] getHost();
   ManagedObjectReference[] getDatastore();
   ManagedObjectReference[] getNetwork();
   ManagedObjectReference getEnvironmentBrowser();
   ConfigInfo getConfigurationEx();

   public static class ConfigInfo {
   }
}
