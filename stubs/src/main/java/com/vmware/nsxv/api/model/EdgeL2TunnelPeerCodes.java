// Stand-in for the network manager API model EdgeL2TunnelPeerCodes: a plain bean with the members its callers use.
package com.vmware.nsxv.api.model;

import java.util.List;

public class EdgeL2TunnelPeerCodes {
   public final List<EdgeL2TunnelPeerCodes.PeerSession> peerSessions;
   public EdgeL2TunnelPeerCodes(List<EdgeL2TunnelPeerCodes.PeerSession> peerSessions) {
      this.peerSessions = peerSessions;
   }
   public static class PeerSession {
      public final String ipsecSiteId;
      public final String peerCode;
      public PeerSession(String ipsecSiteId, String peerCode) {
         this.ipsecSiteId = ipsecSiteId;
         this.peerCode = peerCode;
      }
   }
}
