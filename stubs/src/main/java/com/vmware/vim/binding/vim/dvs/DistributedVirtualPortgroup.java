// Stand-in for the virtualization manager's managed object vim.dvs.DistributedVirtualPortgroup (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * defaultPortConfig is typed as the VMware port policy, not the public base port setting.
 */
public interface DistributedVirtualPortgroup extends Network {
   String getKey();
   ConfigInfo getConfig();

   public static class ConfigInfo {
      public String key;
      public String name;
      public ManagedObjectReference distributedVirtualSwitch;
      public Boolean uplink;
      public VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy defaultPortConfig;

      public String getKey() { return key; }
      public String getName() { return name; }
      public ManagedObjectReference getDistributedVirtualSwitch() { return distributedVirtualSwitch; }
      public VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy getDefaultPortConfig() { return defaultPortConfig; }
   }
}
