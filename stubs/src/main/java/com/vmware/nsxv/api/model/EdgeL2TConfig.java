// Stand-in for the network manager API model EdgeL2TConfig: a plain bean with the members its callers use.
package com.vmware.nsxv.api.model;

import java.util.List;

public class EdgeL2TConfig {
   public final boolean enabled;
   public final EdgeL2TConfig.L2Tunnels l2Tunnels;
   public final EdgeL2TConfig.L2TunnelsConfig l2TunnelsConfig;
   public EdgeL2TConfig(boolean enabled, EdgeL2TConfig.L2Tunnels l2Tunnels, EdgeL2TConfig.L2TunnelsConfig l2TunnelsConfig) {
      this.enabled = enabled;
      this.l2Tunnels = l2Tunnels;
      this.l2TunnelsConfig = l2TunnelsConfig;
   }
   public EdgeL2TConfig withEnabled(boolean enabled) { return new EdgeL2TConfig(enabled, l2Tunnels, l2TunnelsConfig); }
   public EdgeL2TConfig withL2TunnelsConfig(L2TunnelsConfig config) { return new EdgeL2TConfig(enabled, l2Tunnels, config); }
   public static class L2Tunnels {
      public final List<EdgeL2Tunnel> l2Tunnels;
      public L2Tunnels(List<EdgeL2Tunnel> l2Tunnels) {
         this.l2Tunnels = l2Tunnels;
      }
   }
   public static class L2TunnelsConfig {
      public final String mode;
      public L2TunnelsConfig(String mode) {
         this.mode = mode;
      }
   }
}
