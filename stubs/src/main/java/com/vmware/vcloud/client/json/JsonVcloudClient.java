// Stand-in for the cloud director's JSON (OpenAPI) client: answers from the in-memory cloud and keeps what it is told to change.
package com.vmware.vcloud.client.json;

import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.client.Const;
import com.vmware.vcloud.client.StandInCloud;
import com.vmware.vcloud.client.StandInConnection;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.json.model.*;
import com.vmware.vcloud.client.json.model.advisory.Advisories;
import com.vmware.vcloud.client.json.model.advisory.Advisory;
import com.vmware.vcloud.client.json.model.nsxv.EdgeIpsecConfig;
import com.vmware.vcloud.client.json.model.nsxv.EdgeIpsecStatistics;
import com.vmware.vcloud.client.json.model.nsxv.EdgeSummary;
import com.vmware.vcloud.client.json.model.nsxv.EdgeVnics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;

public class JsonVcloudClient extends StandInConnection {

   public JsonVcloudClient(VcloudSettings settings) {
      super(settings);
   }

   public static JsonLoginResult loginJson(JsonVcloudClient client, String username, String password, boolean isAdmin) {
      client.loginWithCredentials(username, password);
      if (isAdmin && !"System".equalsIgnoreCase(client.getOrgName())) {
         client.logout();
         throw new VcloudException(403, username + " is not a System administrator");
      }
      return new JsonLoginResult(new JsonLoginResult.Session(new EntityRef(client.getUserId(), client.getUsername()),
            new EntityRef("urn:vcloud:org:" + client.getOrgId(), client.getOrgName())), client.getAccessToken());
   }

   private static <T> List<T> page(List<T> all, List<NameValuePair> sort, Function<T, String> name, Integer offset, Integer limit) {
      List<T> sorted = new ArrayList<>(all);
      if (sort != null && !sort.isEmpty()) {
         Comparator<T> c = Comparator.comparing(name, String.CASE_INSENSITIVE_ORDER);
         sorted.sort(sort.stream().anyMatch(p -> p.getName().toLowerCase().contains("desc")) ? c.reversed() : c);
      }
      int from = Math.min(offset == null ? 0 : offset, sorted.size());
      int to = limit == null ? sorted.size() : Math.min(sorted.size(), from + limit);
      return sorted.subList(from, to);
   }

   /** The change is done at once: a finished task of it is kept with the cloud's tasks. */
   private String taskId() {
      String id = UUID.randomUUID().toString();
      TaskType t = new TaskType();
      t.setId("urn:vcloud:task:" + id);
      t.setStatus(Const.TaskStatus.SUCCESS.getLabel());
      t.setProgress(100);
      cloud.tasks.put(id, t);
      return id;
   }

   // ---- networks, edge gateways, compute and storage policies ----

   private OrgVdcNetwork toNetwork(StandInCloud.Vdc v, StandInCloud.Network n) {
      List<IpRange> ranges = n.ipRanges.stream().map(r -> new IpRange(r.get(0), r.get(r.size() - 1))).collect(Collectors.toList());
      Subnet subnet = new Subnet(n.gateway, n.prefixLength, new IpRanges(ranges));
      OrgVdcNetwork.Connection edge = v.edgeGateways.isEmpty() ? null : new OrgVdcNetwork.Connection(
            new EntityRef("urn:vcloud:gateway:" + v.edgeGateways.get(0).id, v.edgeGateways.get(0).name), "INTERNAL");
      return new OrgVdcNetwork("urn:vcloud:network:" + n.id, n.name, new EntityRef("urn:vcloud:vdc:" + v.id, v.name), edge,
            new Subnets(Collections.singletonList(subnet)), OrgVdcNetwork.BackingNetworkType.valueOf(n.backing));
   }

   public OrgVdcNetworks getOrgVdcNetworks(UUID vdcId, Integer offset, Integer limit, List<NameValuePair> sort) {
      StandInCloud.Vdc v = vdc(vdcId.toString());
      List<OrgVdcNetwork> all = v.networks.stream().map(n -> toNetwork(v, n)).collect(Collectors.toList());
      List<OrgVdcNetwork> page = page(all, sort, n -> n.name, offset, limit);
      int size = limit == null ? Math.max(1, all.size()) : limit;
      return new OrgVdcNetworks(page, all.size(), (offset == null ? 0 : offset) / Math.max(1, size) + 1, size);
   }

   /**
    * Ignores its arguments except the limit and always gives an empty page with a total of 0. The
    * cloud director lists the networks that belong to the data center group.
    */
   public OrgVdcNetworks getOrgVdcGroupNetworks(UUID vdcGroupId, int offset, int limit, List<NameValuePair> sort) {
      return new OrgVdcNetworks(Collections.emptyList(), 0, 1, limit);
   }

   public OrgVdcNetwork getOrgVdcNetwork(String networkId) {
      for (StandInCloud.Vdc v : cloud.vdcs) {
         for (StandInCloud.Network n : v.networks) {
            if (n.id.equals(id(networkId))) {
               vdc(v.id);
               return toNetwork(v, n);
            }
         }
      }
      throw notFound("network", networkId);
   }

   private EdgeGateway toEdge(StandInCloud.Vdc v, StandInCloud.EdgeGateway e) {
      EntityRef org = cloud.org(v.org).map(o -> new EntityRef("urn:vcloud:org:" + o.id, o.name)).orElse(null);
      EntityRef vdc = new EntityRef("urn:vcloud:vdc:" + v.id, v.name);
      List<EdgeGateway.EdgeGatewayUplink> uplinks = e.uplinks.stream().map(n -> new EdgeGateway.EdgeGatewayUplink("urn:vcloud:network:" + n.id, n.name,
            new EdgeGatewaySubnets(Collections.singletonList(new EdgeGatewaySubnet(n.gateway, n.prefixLength, new IpRanges(
                  n.ipRanges.stream().map(r -> new IpRange(r.get(0), r.get(r.size() - 1))).collect(Collectors.toList())), null))),
            false)).collect(Collectors.toList());
      return new EdgeGateway("urn:vcloud:gateway:" + e.id, e.name, org, vdc, vdc,
            new EdgeGatewayBacking(EdgeGatewayBacking.GatewayType.valueOf(e.gatewayType), e.id), uplinks);
   }

   public EdgeGateways getEdgeGateways(UUID vdcId, Integer offset, Integer limit, List<NameValuePair> sort) {
      StandInCloud.Vdc v = vdc(vdcId.toString());
      List<EdgeGateway> all = v.edgeGateways.stream().map(e -> toEdge(v, e)).collect(Collectors.toList());
      int size = limit == null ? Math.max(1, all.size()) : limit;
      return new EdgeGateways(page(all, sort, e -> e.name, offset, limit), all.size(), (offset == null ? 0 : offset) / Math.max(1, size) + 1, size);
   }

   private StandInCloud.EdgeGateway edge(String id) {
      StandInCloud.EdgeGateway e = cloud.edgeGateway(id(id)).orElseThrow(() -> notFound("edge gateway", id));
      vdc(cloud.vdcOfEdgeGateway(e.id).get().id);
      return e;
   }

   public EdgeGateway getEdgeGateway(String edgeGatewayId) {
      StandInCloud.EdgeGateway e = edge(edgeGatewayId);
      return toEdge(cloud.vdcOfEdgeGateway(e.id).get(), e);
   }

   private EntityReferences policies(List<Map<String, String>> all, Integer offset, Integer limit, List<NameValuePair> sort) {
      List<EntityReference> refs = all.stream().map(p -> new EntityReference("urn:vcloud:vdcComputePolicy:" + p.get("id"), p.get("name")))
            .collect(Collectors.toList());
      List<EntityReference> page = page(refs, sort, r -> r.name, offset, limit);
      int size = limit == null ? Math.max(1, refs.size()) : limit;
      return new EntityReferences(page, refs.size(), (offset == null ? 0 : offset) / Math.max(1, size) + 1, size,
            (refs.size() + Math.max(1, size) - 1) / Math.max(1, size));
   }

   public EntityReferences getOrgVdcComputePolicies(UUID vdcId, boolean isSizing, Integer offset, Integer limit, List<NameValuePair> sort) {
      StandInCloud.Vdc v = vdc(vdcId.toString());
      return policies(v.computePolicies.stream().filter(p -> isSizing == "sizing".equals(p.get("type"))).collect(Collectors.toList()),
            offset, limit, sort);
   }

   public EntityReferences getOrgVdcComputePolicies(List<UUID> ids) {
      List<String> wanted = ids.stream().map(UUID::toString).collect(Collectors.toList());
      return policies(cloud.vdcs.stream().flatMap(v -> v.computePolicies.stream()).filter(p -> wanted.contains(p.get("id")))
            .distinct().collect(Collectors.toList()), null, null, null);
   }

   public OvdcStoragePolicy getStoragePolicy(String storagePolicyId) {
      StandInCloud.StoragePolicy p = cloud.storagePolicy(id(storagePolicyId)).orElseThrow(() -> notFound("storage policy", storagePolicyId));
      vdc(cloud.vdcOfStoragePolicy(p.id).get().id);
      return new OvdcStoragePolicy("urn:vcloud:vdcstorageProfile:" + p.id, p.name, p.isDefault);
   }

   /**
    * Only an encryption capability is ever reported, and only when the policy's encryption flag is
    * set; the cloud director can list further capabilities of a storage policy, which this stub
    * never gives.
    */
   public OvdcStoragePolicyCapabilities getStoragePolicyCapabilities(String storagePolicyId) {
      StandInCloud.StoragePolicy p = cloud.storagePolicy(id(storagePolicyId)).orElseThrow(() -> notFound("storage policy", storagePolicyId));
      List<OvdcStoragePolicyCapabilities.Capability> caps = new ArrayList<>();
      if (p.encryption) {
         caps.add(new OvdcStoragePolicyCapabilities.Capability("VSphere/Encryption"));
      }
      return new OvdcStoragePolicyCapabilities(caps);
   }

   /**
    * Always returns an empty list in this stub: the server UUID, the filter and the supplier are
    * ignored. The cloud director lists the NSX-T edge clusters it knows for that server.
    */
   public List<EdgeCluster> getAllEdgeClusters(String vimServerUuid, Object filter, Supplier<Void> touch) {
      return Collections.emptyList();
   }

   public VmSecurityTags getSecurityTagsForVm(String vmId) {
      return new VmSecurityTags(new ArrayList<>(cloud.vm(id(vmId)).orElseThrow(() -> notFound("VM", vmId)).securityTags));
   }

   public VmSecurityTags updateSecurityTagsForVm(String vmId, VmSecurityTags tags) {
      StandInCloud.Vm m = cloud.vm(id(vmId)).orElseThrow(() -> notFound("VM", vmId));
      synchronized (cloud) {
         m.securityTags = new ArrayList<>(tags.tags == null ? Collections.emptyList() : tags.tags);
      }
      return getSecurityTagsForVm(vmId);
   }

   // ---- L2 VPN tunnels on NSX-T edges ----

   private Map<String, Object> tunnels(String edgeGatewayId) {
      return edge(edgeGatewayId).tunnels;
   }

   public EdgeL2VpnTunnels getL2VpnTunnels(String edgeGatewayId, List<NameValuePair> sort) {
      List<EdgeL2VpnTunnel> all = tunnels(edgeGatewayId).values().stream().map(EdgeL2VpnTunnel.class::cast).collect(Collectors.toList());
      return new EdgeL2VpnTunnels(page(all, sort, t -> t.name, 0, null), all.size());
   }

   public EdgeL2VpnTunnel getL2VpnTunnel(String edgeGatewayId, String tunnelId) {
      Object t = tunnels(edgeGatewayId).get(id(tunnelId));
      if (t == null) {
         throw notFound("L2 VPN tunnel", tunnelId);
      }
      return (EdgeL2VpnTunnel) t;
   }

   /**
    * The status here is UP unless the stored tunnel is explicitly disabled, and the first field is
    * always null. The cloud director reports the tunnel's real session state from the edge.
    */
   public EdgeL2VpnTunnelStatus getL2VpnTunnelStatus(String edgeGatewayId, String tunnelId) {
      EdgeL2VpnTunnel t = getL2VpnTunnel(edgeGatewayId, tunnelId);
      return new EdgeL2VpnTunnelStatus(null, Boolean.FALSE.equals(t.enabled) ? EdgeL2VpnTunnelStatus.RuntimeStatus.DOWN : EdgeL2VpnTunnelStatus.RuntimeStatus.UP);
   }

   private EdgeL2VpnTunnel store(String edgeGatewayId, String id, EdgeL2VpnTunnel t) {
      EdgeL2VpnTunnel stored = new EdgeL2VpnTunnel("urn:vcloud:l2vpnTunnel:" + id, t.name, t.description, t.localEndpointIP, t.remoteEndpointIP,
            t.tunnelInterface, t.preSharedKey, t.peerCode == null ? UUID.randomUUID().toString() : t.peerCode,
            t.enabled == null ? Boolean.TRUE : t.enabled, t.logging == null ? Boolean.FALSE : t.logging, t.connectorInitiationMode,
            t.sessionMode, t.version, t.attachedNetworks, stretched(t.stretchedNetworks));
      tunnels(edgeGatewayId).put(id, stored);
      return stored;
   }

   // Stretched networks as the cloud director keeps them: with their names and a tunnel id each (1, 2, ... when not given).
   private List<StretchedNetwork> stretched(List<StretchedNetwork> networks) {
      if (networks == null) {
         return null;
      }
      List<StretchedNetwork> result = new ArrayList<>();
      for (StretchedNetwork n : networks) {
         String name = cloud.network(id(n.networkRef.id)).map(net -> net.name).orElse(n.networkRef.name);
         result.add(new StretchedNetwork(new EntityRef(n.networkRef.id, name), n.tunnelId == null ? result.size() + 1 : n.tunnelId));
      }
      return result;
   }

   public String createL2VpnTunnel(String edgeGatewayId, EdgeL2VpnTunnel tunnel) {
      store(edgeGatewayId, UUID.randomUUID().toString(), tunnel);
      return taskId();
   }

   public String updateL2VpnTunnel(String edgeGatewayId, String tunnelId, EdgeL2VpnTunnel tunnel) {
      getL2VpnTunnel(edgeGatewayId, tunnelId);
      store(edgeGatewayId, id(tunnelId), tunnel);
      return taskId();
   }

   public String deleteL2VpnTunnel(String edgeGatewayId, String tunnelId) {
      getL2VpnTunnel(edgeGatewayId, tunnelId);
      tunnels(edgeGatewayId).remove(id(tunnelId));
      return taskId();
   }

   // ---- NSX-V edge services reached through the cloud director ----

   public EdgeSummary getNsxvEdgeSummary(String edgeGatewayId) {
      StandInCloud.EdgeGateway e = edge(edgeGatewayId);
      return new EdgeSummary("edge-" + e.id, e.name);
   }

   public EdgeIpsecConfig getNsxvEdgeIpsecConfig(String edgeGatewayId) {
      edge(edgeGatewayId);
      Object c = cloud.nsxv.get("ipsec:" + id(edgeGatewayId));
      return c == null ? new EdgeIpsecConfig(false, new EdgeIpsecConfig.Sites(new ArrayList<>())) : (EdgeIpsecConfig) c;
   }

   public String updateNsxvEdgeIpsecConfig(String edgeGatewayId, EdgeIpsecConfig config) {
      edge(edgeGatewayId);
      List<EdgeIpsecConfig.Site> sites = new ArrayList<>();
      if (config.sites != null && config.sites.sites != null) {
         for (EdgeIpsecConfig.Site s : config.sites.sites) {
            sites.add(s.siteId != null ? s : new EdgeIpsecConfig.Site(s.enabled, s.name, s.localId, s.localIp, s.peerId, s.peerIp,
                  s.ipsecSessionType, s.tunnelInterface, s.encryptionAlgorithm, s.enablePfs, s.dhGroup, s.localSubnets, s.peerSubnets,
                  s.psk, s.authenticationMode, s.extension, "ipsecsite-" + UUID.randomUUID(), s.ikeOption, s.digestAlgorithm,
                  s.responderOnly, s.complianceSuite));
         }
      }
      cloud.nsxv.put("ipsec:" + id(edgeGatewayId), new EdgeIpsecConfig(config.enabled, new EdgeIpsecConfig.Sites(sites)));
      return taskId();
   }

   /**
    * An IKE status of "up" here only means the configuration and the site are both enabled. On the
    * cloud director it comes from the edge's real IPsec sessions.
    */
   public EdgeIpsecStatistics getNsxvEdgeIpsecStatistics(String edgeGatewayId) {
      EdgeIpsecConfig c = getNsxvEdgeIpsecConfig(edgeGatewayId);
      return new EdgeIpsecStatistics(c.sites.sites.stream().map(s -> new EdgeIpsecStatistics.SiteStatistic(s.siteId,
            new EdgeIpsecStatistics.IkeStatus(c.enabled && s.enabled ? "up" : "down", null)))
            .collect(Collectors.toList()));
   }

   /**
    * The answer is made up from the data center's networks: one trunk vNIC with a sub-interface
    * per network, numbered 10, 11, ... with tunnel ids 1, 2, ... A real NSX-V edge reports the
    * vNICs it actually has configured.
    */
   public EdgeVnics getNsxvEdgeVnics(String edgeGatewayId) {
      StandInCloud.Vdc v = cloud.vdcOfEdgeGateway(edge(edgeGatewayId).id).get();
      List<EdgeVnics.SubInterface> subs = new ArrayList<>();
      for (int i = 0; i < v.networks.size(); i++) {
         subs.add(new EdgeVnics.SubInterface(10 + i, v.networks.get(i).id, i + 1));
      }
      return new EdgeVnics(Collections.singletonList(new EdgeVnics.Vnic(1, "trunk", new EdgeVnics.SubInterfaces(subs))));
   }

   // ---- advisories ----

   private static Advisory toAdvisory(Map<String, String> a) {
      return new Advisory(a.get("id"), a.get("displayStart"), a.get("displayEnd"), a.get("message"), a.get("priority"), a.get("source"),
            a.get("targetId"));
   }

   private Advisories advisories(String startedBefore, String endingAfter, List<NameValuePair> sort, Integer limit, Integer offset) {
      List<Advisory> all;
      synchronized (cloud) {
         all = cloud.advisories.stream()
               .filter(a -> startedBefore == null || a.get("displayStart") == null || a.get("displayStart").compareTo(startedBefore) <= 0)
               .filter(a -> endingAfter == null || a.get("displayEnd") == null || a.get("displayEnd").compareTo(endingAfter) >= 0)
               .map(JsonVcloudClient::toAdvisory).collect(Collectors.toList());
      }
      int size = limit == null ? Math.max(1, all.size()) : limit;
      return new Advisories(page(all, sort, a -> String.valueOf(a.displayStart), offset, limit), all.size(),
            (offset == null ? 0 : offset) / Math.max(1, size) + 1, size);
   }

   public Advisories getAdvisories(String startedBefore, String endingAfter, List<NameValuePair> sort, Integer limit, Integer offset) {
      Advisories all = advisories(startedBefore, endingAfter, sort, null, null);
      String orgUrn = "urn:vcloud:org:" + getOrgId();
      boolean system = isSystem();
      List<Advisory> visible = all.values.stream().filter(a -> system || orgUrn.equals(a.targetId) || a.targetId == null
            || a.targetId.startsWith("urn:vcloud:site:")).collect(Collectors.toList());
      int size = limit == null ? Math.max(1, visible.size()) : limit;
      return new Advisories(page(visible, null, a -> a.id, offset, limit), visible.size(), (offset == null ? 0 : offset) / Math.max(1, size) + 1, size);
   }

   /**
    * The orgId and orgName are not used, so the result is the unfiltered system view within the
    * time window. On the cloud director the call is answered as that org would see it.
    */
   public Advisories getAdvisoriesImpersonating(String startedBefore, String endingAfter, String orgId, String orgName,
         List<NameValuePair> sort, int limit, int offset) {
      requireSystem();
      return advisories(startedBefore, endingAfter, sort, limit, offset);
   }

   public Advisory getAdvisory(String advisoryId) {
      synchronized (cloud) {
         return cloud.advisories.stream().filter(a -> id(advisoryId).equals(id(a.get("id")))).findFirst()
               .map(JsonVcloudClient::toAdvisory).orElseThrow(() -> notFound("advisory", advisoryId));
      }
   }

   public Advisory updateAdvisory(String advisoryId, Advisory advisory) {
      requireSystem();
      synchronized (cloud) {
         Map<String, String> a = cloud.advisories.stream().filter(x -> id(advisoryId).equals(id(x.get("id")))).findFirst()
               .orElseThrow(() -> notFound("advisory", advisoryId));
         a.put("displayStart", advisory.displayStart);
         a.put("displayEnd", advisory.displayEnd);
         a.put("message", advisory.message);
         a.put("priority", advisory.priority);
         a.put("source", advisory.source);
         a.put("targetId", advisory.targetId);
         return toAdvisory(a);
      }
   }

   // ---- UI plugins, rights categories, CORS ----

   private static Plugin toPlugin(Map<String, String> p) {
      return new Plugin(p.get("id"), p.get("pluginName"), p.get("link"));
   }

   public List<Plugin> plugins() {
      synchronized (cloud) {
         return cloud.plugins.stream().map(JsonVcloudClient::toPlugin).collect(Collectors.toList());
      }
   }

   public Plugin registerPlugin(VcdPluginDetails details) {
      requireSystem();
      Map<String, String> p = new HashMap<>();
      p.put("id", "urn:vcloud:uiPlugin:" + UUID.randomUUID());
      p.put("pluginName", details.pluginName);
      p.put("link", details.link);
      p.put("tenants", "");
      synchronized (cloud) {
         cloud.plugins.add(p);
      }
      return toPlugin(p);
   }

   private Map<String, String> plugin(String pluginId) {
      synchronized (cloud) {
         return cloud.plugins.stream().filter(p -> p.get("id").equals(pluginId)).findFirst().orElseThrow(() -> notFound("plugin", pluginId));
      }
   }

   /**
    * The size is ignored here and no upload link is returned, only a deployment id kept on the
    * plugin; deployPlugin then stores just the byte count of the zip.
    */
   public String newDeployment(String pluginId, String fileName, long size) {
      Map<String, String> p = plugin(pluginId);
      p.put("file", fileName);
      p.put("deployment", UUID.randomUUID().toString());
      return p.get("deployment");
   }

   public void deployPlugin(byte[] zip, String deploymentId) {
      synchronized (cloud) {
         cloud.plugins.stream().filter(p -> deploymentId.equals(p.get("deployment"))).findFirst()
               .orElseThrow(() -> notFound("plugin deployment", deploymentId)).put("size", String.valueOf(zip.length));
      }
   }

   public void deletePlugin(String pluginId) {
      requireSystem();
      Map<String, String> p = plugin(pluginId);
      synchronized (cloud) {
         cloud.plugins.remove(p);
      }
   }

   public void publish(String pluginId) {
      plugin(pluginId).put("publishAll", "true");
   }

   public void publish(String pluginId, List<TenantInfo> tenants) {
      Map<String, String> p = plugin(pluginId);
      List<String> ids = new ArrayList<>(List.of(p.getOrDefault("tenants", "").split(",")));
      tenants.forEach(t -> ids.add(t.id));
      p.put("tenants", ids.stream().filter(s -> !s.isEmpty()).distinct().collect(Collectors.joining(",")));
   }

   public void unpublish(String pluginId, List<TenantInfo> tenants) {
      Map<String, String> p = plugin(pluginId);
      List<String> ids = new ArrayList<>(List.of(p.getOrDefault("tenants", "").split(",")));
      tenants.forEach(t -> ids.remove(t.id));
      p.put("tenants", String.join(",", ids));
   }

   /**
    * Takes no name and always returns the single category OTHER. The cloud director has several
    * rights categories to search.
    */
   public List<RightsCategory> findCategoryByName() {
      return Collections.singletonList(new RightsCategory("urn:vcloud:rightsCategory:other", "OTHER"));
   }

   public List<AllowedOrigin> getAllowedOrigins() {
      return cloud.allowedOrigins.stream().map(AllowedOrigin::new).collect(Collectors.toList());
   }

   /**
    * Gives the same single fixed category as findCategoryByName rather than the cloud director's
    * list of rights.
    */
   public List<RightsCategory> getRights() {
      requireSystem();
      return findCategoryByName();
   }
}
