// Stand-in for the virtualization manager's binding type vim.host.VirtualNic.
package com.vmware.vim.binding.vim.host;

public class VirtualNic {
   public String device;
   public String key;
   public String portgroup;
   public Specification spec;

   public String getDevice() { return device; }
   public String getKey() { return key; }
   public String getPortgroup() { return portgroup; }
   public Specification getSpec() { return spec; }

   public static class Specification {
      public IpConfig ip;
      public String mac;

      public IpConfig getIp() { return ip; }
      public String getMac() { return mac; }
   }
}
