// Stand-in for the cloud director JSON API model EdgeL2VpnTunnel: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class EdgeL2VpnTunnel {
   public final String id;
   public final String name;
   public final String description;
   public final String localEndpointIP;
   public final String remoteEndpointIP;
   public final String tunnelInterface;
   public final String preSharedKey;
   public final String peerCode;
   public final Boolean enabled;
   public final Boolean logging;
   public final String connectorInitiationMode;
   public final EdgeL2VpnTunnel.SessionMode sessionMode;
   public final Integer version;
   public final List<EntityRef> attachedNetworks;
   public final List<StretchedNetwork> stretchedNetworks;
   public EdgeL2VpnTunnel(String id, String name, String description, String localEndpointIP, String remoteEndpointIP, String tunnelInterface, String preSharedKey, String peerCode, Boolean enabled, Boolean logging, String connectorInitiationMode, EdgeL2VpnTunnel.SessionMode sessionMode, Integer version, List<EntityRef> attachedNetworks, List<StretchedNetwork> stretchedNetworks) {
      this.id = id;
      this.name = name;
      this.description = description;
      this.localEndpointIP = localEndpointIP;
      this.remoteEndpointIP = remoteEndpointIP;
      this.tunnelInterface = tunnelInterface;
      this.preSharedKey = preSharedKey;
      this.peerCode = peerCode;
      this.enabled = enabled;
      this.logging = logging;
      this.connectorInitiationMode = connectorInitiationMode;
      this.sessionMode = sessionMode;
      this.version = version;
      this.attachedNetworks = attachedNetworks;
      this.stretchedNetworks = stretchedNetworks;
   }
   public enum SessionMode {
      SERVER, CLIENT;
   }
}
