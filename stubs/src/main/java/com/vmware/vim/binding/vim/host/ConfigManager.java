// Stand-in for the virtualization manager's binding type vim.host.ConfigManager.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Only two of the API's many host manager references are present.
 */
public class ConfigManager {
   public ManagedObjectReference virtualNicManager;
   public ManagedObjectReference cryptoManager;

   public ManagedObjectReference getVirtualNicManager() { return virtualNicManager; }
   public ManagedObjectReference getCryptoManager() { return cryptoManager; }
}
