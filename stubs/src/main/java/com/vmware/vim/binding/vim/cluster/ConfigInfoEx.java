// Stand-in for the virtualization manager's binding type vim.cluster.ConfigInfoEx.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.vm.ConfigInfo;

/**
 * Holds only drsConfig; the public type has more.
 */
public class ConfigInfoEx extends ComputeResource.ConfigInfo {
   public DrsConfigInfo drsConfig;

   public DrsConfigInfo getDrsConfig() { return drsConfig; }

   public static class DrsConfigInfo {
      public Boolean enabled;

      public Boolean getEnabled() { return enabled; }
   }
}
