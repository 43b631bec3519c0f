// Stand-in for the virtualization manager's binding type vim.vm.ConfigInfo.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vApp.ProductInfo;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;

/**
 * Holds a small subset of the API's virtual machine config fields, with getters for only some of
 * them.
 */
public class ConfigInfo {
   public String name;
   public Boolean template;
   public String guestId;
   public String guestFullName;
   public String version;
   public String uuid;
   public String instanceUuid;
   public Boolean changeTrackingEnabled;
   public FileInfo files;
   public VirtualHardware hardware;
   public ToolsConfigInfo tools;
   public OptionValue[] extraConfig;
   public ReplicationConfigSpec repConfig;
   public CryptoKeyId keyId;
   /**
    * product and property sit directly on the config here; in the API they are reached only
    * through vAppConfig.
    */
   public ProductInfo[] product;
   public PropertyInfo[] property;
   public VmConfigInfo vAppConfig;

   public String getName() { return name; }
   public String getVersion() { return version; }
   public String getUuid() { return uuid; }
   public String getInstanceUuid() { return instanceUuid; }
   public Boolean getChangeTrackingEnabled() { return changeTrackingEnabled; }
   public FileInfo getFiles() { return files; }
   public VirtualHardware getHardware() { return hardware; }
   public ToolsConfigInfo getTools() { return tools; }
   public ReplicationConfigSpec getRepConfig() { return repConfig; }
   public CryptoKeyId getKeyId() { return keyId; }

   public static class FileInfo {
      public String vmPathName;
      public String snapshotDirectory;
      public String suspendDirectory;
      public String logDirectory;

      public String getVmPathName() { return vmPathName; }
      public String getSnapshotDirectory() { return snapshotDirectory; }
      public String getSuspendDirectory() { return suspendDirectory; }
      public String getLogDirectory() { return logDirectory; }
   }
}
