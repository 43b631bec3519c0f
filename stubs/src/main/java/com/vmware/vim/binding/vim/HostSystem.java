// Stand-in for the virtualization manager's managed object vim.HostSystem (calls answered by the in-memory inventory).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.SslThumbprintInfo;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.Summary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Config and runtime info keep only a few of the public host types' fields, and the config summary
 * lacks the public product, vmotionEnabled and faultToleranceEnabled fields.
 */
public interface HostSystem extends ManagedEntity {
   ConfigInfo getConfig();
   ConfigManager getConfigManager();
   RuntimeInfo getRuntime();
   Summary getSummary();
   ManagedObjectReference[] getDatastore();
   ManagedObjectReference[] getVm();
   ManagedObjectReference getEnvironmentBrowser();
   void updateSslThumbprintInfo(SslThumbprintInfo sslThumbprintInfo, String updateType);
   void configureCryptoKey(CryptoKeyId keyId);

   public enum ConnectionState {
      connected, notResponding, disconnected
   }

   public static class ConfigInfo {
      public byte[] certificate;
      public SslThumbprintInfo[] sslThumbprintData;
      public VirtualNicManagerInfo virtualNicManagerInfo;

      public byte[] getCertificate() { return certificate; }
      public SslThumbprintInfo[] getSslThumbprintData() { return sslThumbprintData; }
      public VirtualNicManagerInfo getVirtualNicManagerInfo() { return virtualNicManagerInfo; }
   }

   public static class VirtualNicManagerInfo {
      public VirtualNicManager.NetConfig[] netConfig;

      public VirtualNicManager.NetConfig[] getNetConfig() { return netConfig; }
   }

   public static class RuntimeInfo {
      public ConnectionState connectionState;
      public Boolean inMaintenanceMode;
      public String cryptoState;

      public ConnectionState getConnectionState() { return connectionState; }
      public Boolean getInMaintenanceMode() { return inMaintenanceMode; }
      public String getCryptoState() { return cryptoState; }
   }

   public static class Summary {
      public ConfigSummary config;

      public ConfigSummary getConfig() { return config; }

      public static class ConfigSummary {
         public String name;
         public String sslThumbprint;
         public int port;

         public String getName() { return name; }
         public String getSslThumbprint() { return sslThumbprint; }
         public int getPort() { return port; }
      }
   }
}
