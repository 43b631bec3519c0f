// Stand-in for the virtualization manager's binding type vim.host.IpConfig.
package com.vmware.vim.binding.vim.host;

public class IpConfig {
   public boolean dhcp;
   public String ipAddress;
   public String subnetMask;
   public IpV6AddressConfiguration ipV6Config;

   public String getIpAddress() { return ipAddress; }
   public IpV6AddressConfiguration getIpV6Config() { return ipV6Config; }

   public static class IpV6AddressConfiguration {
      public IpV6Address[] ipV6Address;

      public IpV6Address[] getIpV6Address() { return ipV6Address; }
   }

   public static class IpV6Address {
      public String ipAddress;
      public int prefixLength;
      public String origin;
      /**
       * Named state here; the API's IPv6 address field is dadState.
       */
      public String state;

      public String getIpAddress() { return ipAddress; }
      public int getPrefixLength() { return prefixLength; }
      public String getOrigin() { return origin; }
      public String getState() { return state; }
   }
}
