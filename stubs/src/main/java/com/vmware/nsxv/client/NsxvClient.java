// Stand-in for the network manager client: edges and their L2 tunnel configuration, kept in the cloud director stand-in's memory
// (and its state file).
package com.vmware.nsxv.client;

import com.vmware.nsxv.api.model.EdgeL2TConfig;
import com.vmware.nsxv.api.model.EdgeL2Tunnel;
import com.vmware.nsxv.api.model.EdgeL2TunnelPeerCodes;
import com.vmware.nsxv.exception.NsxvException;
import com.vmware.vcloud.client.StandInCloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class NsxvClient implements AutoCloseable {
   public final NsxvSettings settings;
   private final String vcId;
   private final StandInCloud cloud = StandInCloud.get();

   public NsxvClient(NsxvSettings settings, String vcId) {
      this.settings = settings;
      this.vcId = vcId;
   }

   public List<String> listEdges() {
      return cloud.vdcs.stream().filter(v -> vcId.equals(v.vc)).flatMap(v -> v.edgeGateways.stream())
            .filter(e -> "NSXV_BACKED".equals(e.gatewayType)).map(e -> "edge-" + e.id).collect(Collectors.toList());
   }

   private String edge(String edgeId) {
      if (!listEdges().contains(edgeId)) {
         throw new NsxvException(404, "No edge " + edgeId);
      }
      return edgeId;
   }

   @SuppressWarnings("unchecked")
   private Map<String, EdgeL2Tunnel> tunnels(String edgeId) {
      return (Map<String, EdgeL2Tunnel>) cloud.nsxv.computeIfAbsent("l2t:" + edge(edgeId), k -> new ConcurrentHashMap<String, EdgeL2Tunnel>());
   }

   public EdgeL2TConfig edgeL2TConfig(String edgeId) {
      Object c = cloud.nsxv.get("l2tconfig:" + edge(edgeId));
      EdgeL2TConfig config = c == null ? new EdgeL2TConfig(false, null, null) : (EdgeL2TConfig) c;
      return new EdgeL2TConfig(config.enabled, new EdgeL2TConfig.L2Tunnels(new ArrayList<>(tunnels(edgeId).values())), config.l2TunnelsConfig);
   }

   public void createEdgeL2TConfig(String edgeId, EdgeL2TConfig config) {
      cloud.nsxv.put("l2tconfig:" + edge(edgeId), config);
   }

   public void createEdgeL2Tunnel(String edgeId, EdgeL2Tunnel tunnel) {
      String id = "l2tunnel-" + UUID.randomUUID();
      tunnels(edgeId).put(id, new EdgeL2Tunnel(id, tunnel.enabled, tunnel.name, tunnel.description, tunnel.stretchedSubInterfaces,
            tunnel.transportSessions));
   }

   public void updateEdgeL2Tunnel(String edgeId, String tunnelId, EdgeL2Tunnel tunnel) {
      edgeL2Tunnel(edgeId, tunnelId);
      tunnels(edgeId).put(tunnelId, new EdgeL2Tunnel(tunnelId, tunnel.enabled, tunnel.name, tunnel.description,
            tunnel.stretchedSubInterfaces, tunnel.transportSessions));
   }

   public EdgeL2Tunnel edgeL2Tunnel(String edgeId, String tunnelId) {
      EdgeL2Tunnel t = tunnels(edgeId).get(tunnelId);
      if (t == null) {
         throw new NsxvException(404, "No L2 tunnel " + tunnelId);
      }
      return t;
   }

   public void deleteEdgeL2Tunnel(String edgeId, String tunnelId) {
      edgeL2Tunnel(edgeId, tunnelId);
      tunnels(edgeId).remove(tunnelId);
   }

   public EdgeL2TunnelPeerCodes edgeL2TunnelPeerCodes(String edgeId, String tunnelId) {
      EdgeL2Tunnel t = edgeL2Tunnel(edgeId, tunnelId);
      if (t.transportSessions == null || t.transportSessions.transportSessions == null) {
         return new EdgeL2TunnelPeerCodes(Collections.emptyList());
      }
      return new EdgeL2TunnelPeerCodes(t.transportSessions.transportSessions.stream().filter(s -> s.ipsecSession != null)
            .map(s -> new EdgeL2TunnelPeerCodes.PeerSession(s.ipsecSession.ipsecSiteId, tunnelId + ":" + s.ipsecSession.ipsecSiteId))
            .collect(Collectors.toList()));
   }

   @Override
   public void close() {
      cloud.save();
   }
}
