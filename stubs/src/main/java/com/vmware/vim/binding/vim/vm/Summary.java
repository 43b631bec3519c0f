// Stand-in for the virtualization manager's binding type vim.vm.Summary.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vApp.ProductInfo;

public class Summary {
   public RuntimeInfo runtime;
   public GuestSummary guest;
   public ConfigSummary config;

   public RuntimeInfo getRuntime() { return runtime; }
   public GuestSummary getGuest() { return guest; }
   public ConfigSummary getConfig() { return config; }

   public static class GuestSummary {
      public String guestId;
      public String guestFullName;
      public String toolsStatus;
      public String toolsVersionStatus;
      public String hostName;
      public String ipAddress;

      public String getGuestId() { return guestId; }
      public String getGuestFullName() { return guestFullName; }
      public String getToolsStatus() { return toolsStatus; }
      public String getToolsVersionStatus() { return toolsVersionStatus; }
      public String getHostName() { return hostName; }
      public String getIpAddress() { return ipAddress; }
   }

   public static class ConfigSummary {
      public String name;
      public String vmPathName;
      public Integer memorySizeMB;
      public Integer numCpu;
      public String guestId;
      public String uuid;
      public String instanceUuid;
      public ProductInfo product;

      public String getName() { return name; }
      public String getVmPathName() { return vmPathName; }
      public Integer getMemorySizeMB() { return memorySizeMB; }
      public Integer getNumCpu() { return numCpu; }
      public String getGuestId() { return guestId; }
      public String getUuid() { return uuid; }
      public String getInstanceUuid() { return instanceUuid; }
   }
}
