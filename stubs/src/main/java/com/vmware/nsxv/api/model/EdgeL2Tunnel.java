// Stand-in for the network manager API model EdgeL2Tunnel: a plain bean with the members its callers use.
package com.vmware.nsxv.api.model;

import java.util.List;

public class EdgeL2Tunnel {
   public final String l2TunnelId;
   public final boolean enabled;
   public final String name;
   public final String description;
   public final EdgeL2Tunnel.StretchedVnics stretchedSubInterfaces;
   public final EdgeL2Tunnel.TransportSessions transportSessions;
   public EdgeL2Tunnel(String l2TunnelId, boolean enabled, String name, String description, EdgeL2Tunnel.StretchedVnics stretchedSubInterfaces, EdgeL2Tunnel.TransportSessions transportSessions) {
      this.l2TunnelId = l2TunnelId;
      this.enabled = enabled;
      this.name = name;
      this.description = description;
      this.stretchedSubInterfaces = stretchedSubInterfaces;
      this.transportSessions = transportSessions;
   }
   public static class StretchedVnics {
      public final List<Integer> vnicIndexes;
      public StretchedVnics(List<Integer> vnicIndexes) {
         this.vnicIndexes = vnicIndexes;
      }
   }
   public static class TransportSessions {
      public final List<EdgeL2Tunnel.TransportSession> transportSessions;
      public TransportSessions(List<EdgeL2Tunnel.TransportSession> transportSessions) {
         this.transportSessions = transportSessions;
      }
   }
   public static class TransportSession {
      public final String protocol;
      public final EdgeL2Tunnel.IpsecSession ipsecSession;
      public TransportSession(String protocol, EdgeL2Tunnel.IpsecSession ipsecSession) {
         this.protocol = protocol;
         this.ipsecSession = ipsecSession;
      }
   }
   public static class IpsecSession {
      public final String ipsecSiteId;
      public final String peerCode;
      public IpsecSession(String ipsecSiteId, String peerCode) {
         this.ipsecSiteId = ipsecSiteId;
         this.peerCode = peerCode;
      }
   }
}
