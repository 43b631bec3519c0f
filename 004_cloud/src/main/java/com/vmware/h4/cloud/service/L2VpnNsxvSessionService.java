/*
 * Manages L2 VPN sessions on NSXV-backed edge gateways. Here each session is an L2 tunnel on the
 * edge that is tied, through an ipsec transport session, to a route-based ipsec site. Reads take
 * the tunnels from NsxvClient and the ipsec config, ipsec statistics and trunk subinterface
 * networks from JsonVcloudClient, and toSession joins them into L2VpnSession objects. Creation
 * takes separate steps: createIpsecSite writes a site with no siteId, the site is read back with
 * getCreatedIpsecSite to obtain its id, and createL2Tunnel builds the tunnel on it; deleteSession
 * removes the tunnel before its site. Edge-id and vcenter-id lookups are cached per gateway id in
 * concurrent maps shared by all calls, and telemetryEdges records edges whose sessions were
 * mapped.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.exceptions.L2VpnEdgeGatewayTypeNotSupportedException;
import com.vmware.h4.cloud.api.exceptions.L2VpnMissingOrgVdcNetworksException;
import com.vmware.h4.cloud.api.exceptions.L2VpnNsxvMissingEdgeGatewayTrunkNicException;
import com.vmware.h4.cloud.api.exceptions.L2VpnNsxvMissingIpsecSiteException;
import com.vmware.h4.cloud.api.exceptions.L2VpnNsxvPermissionDeniedException;
import com.vmware.h4.cloud.api.exceptions.L2VpnNsxvRouteInUseException;
import com.vmware.h4.cloud.api.exceptions.L2VpnNsxvUpdateNetworksNotSupportedException;
import com.vmware.h4.cloud.api.exceptions.L2VpnSessionNotFoundException;
import com.vmware.h4.cloud.api.exceptions.L2VpnTunnelInterfaceInUseException;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.vcloud.EdgeGateway;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionCapability;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionCreateSpec;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionEdgeGateway;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionMode;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionStatus;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionUpdateSpec;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnStretchedNetwork;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.nsxv.api.model.EdgeL2TConfig;
import com.vmware.nsxv.api.model.EdgeL2Tunnel;
import com.vmware.nsxv.api.model.EdgeL2TunnelPeerCodes;
import com.vmware.nsxv.client.NsxvClient;
import com.vmware.nsxv.exception.NsxvException;
import com.vmware.spring.security.session.SessionObfuscator;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.json.JsonVcloudClient;
import com.vmware.vcloud.client.json.model.OrgVdcNetwork;
import com.vmware.vcloud.client.json.model.nsxv.EdgeIpsecConfig;
import com.vmware.vcloud.client.json.model.nsxv.EdgeIpsecStatistics;
import com.vmware.vcloud.client.json.model.nsxv.EdgeSummary;
import com.vmware.vcloud.client.json.model.nsxv.EdgeVnics;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

/**
 * Spring singleton service. Most public operations first check that the gateway is NSXV_BACKED,
 * then open a JsonVcloudClient in try-with-resources so it is released on every exit. They turn
 * VcloudException and NsxvException into L2 VPN specific errors through the two convert methods at
 * the end.
 */
@Service
public class L2VpnNsxvSessionService {

   /**
    * Connection-type filter handed to L2VpnSessionService.listAllAvailableStretchNetworks by both
    * listAvailableStretchNetworks and getSubInterfaceOrgVdcNetworks, so the public listing and the
    * internal join see the same kind of network.
    */
   private static final String VDC_NETWORK_SUBINTERFACE_CONNECTION_TYPE = "SUBINTERFACE";

   /**
    * Matched with case-sensitive equals in resolveSubInterfaceOrgVdcNetworks; only the first vnic
    * of this type supplies subinterfaces.
    */
   private static final String EDGE_VNIC_TRUNK_TYPE = "trunk";

   /**
    * Written as the protocol of the single transport session in toTunnelCreateSpec and searched
    * for by getIpsecSiteId when reading a tunnel back; if the two disagree, no tunnel could be
    * linked to its site.
    */
   private static final String TUNNEL_TRANSPORT_SESSION_IPSEC_PROTOCOL = "ipsec";

   // default ipsec session type for creating nsxv sites
   private static final String IPSEC_SESSION_TYPE = "routebasedsession";

   private static final Logger log = LoggerFactory.getLogger(L2VpnNsxvSessionService.class);

   /**
    * Admin client source, used only by getEdgeVcId to find the vcenter that backs a gateway.
    */
   @Autowired
   protected VcloudConnector vcloudConnector;

   /**
    * Client source for every edge summary, vnic, ipsec config, statistics and network call.
    */
   @Autowired
   protected JsonVcloudConnector jsonVcloudConnector;

   /**
    * Supplies an NsxvClient for a vcenter id; used for all L2 tunnel reads and writes.
    */
   @Autowired
   protected NsxvConnector nsxvConnector;

   // ipsec tunnel interface mtu
   @Value("${l2vpn.nsxv.ipsec.tunnel.mtu:1416}")
   protected int ipsecTunnelInterfaceMtu;

   // default ipsec encryption algorithm for creating nsxv sites
   @Value("${l2vpn.nsxv.ipsec.encryption.algorithm:aes}")
   protected String ipsecEncryptionAlgorithm;

   // default dh group for creating nsxv sites
   @Value("${l2vpn.nsxv.ipsec.dh.group:dh14}")
   protected String ipsecDhGroup;

   // default authentication mode for creating nsxv sites
   @Value("${l2vpn.nsxv.ipsec.authentication.mode:psk}")
   protected String ipsecAuthenticationMode;

   // default ike option for creating nsxv sites
   @Value("${l2vpn.nsxv.ipsec.ike.option:ikev2}")
   protected String ipsecIkeOption;

   // default digest algorithm for creating nsxv sites
   @Value("${l2vpn.nsxv.ipsec.digest.algorithm:sha1}")
   protected String ipsecDigestAlgorithm;

   /**
    * Gateway id to the edge objectId from the edge summary, which NsxvClient calls need; filled on
    * first lookup and never evicted.
    */
   protected Map<String, String> edgeNsxvIdMap = new ConcurrentHashMap<>();

   /**
    * Gateway id to the vcenter id backing it, which picks the NsxvClient in acquireNsxvClient;
    * filled on first lookup and never evicted.
    */
   protected Map<String, UUID> edgeVcIdMap = new ConcurrentHashMap<>();

   /**
    * Edges that had at least one session mapped by toSession; a concurrent key set so that adds
    * during mapping and the copy in getTelemetryEdges can overlap.
    */
   private Set<UUID> telemetryEdges = ConcurrentHashMap.newKeySet();

   /**
    * Both capability flags are constant true; the only failure path is validateEdgeType rejecting
    * a gateway that is not NSXV backed.
    */
   public L2VpnSessionCapability getCapability(EdgeGateway edgeGateway) {
      validateEdgeType(edgeGateway);
      boolean vcdSupported = true;
      boolean multipleNetworksSupported = true;
      return new L2VpnSessionCapability(vcdSupported, multipleNetworksSupported);
   }

   public QueryResult<NetworkInfo> listAvailableStretchNetworks(EdgeGateway edgeGateway,
                                                                NetworkQuery networkQuery) {
      validateEdgeType(edgeGateway);
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
         // Uses the caller's query together with the same subinterface connection filter as
         // getSubInterfaceOrgVdcNetworks, and listStretchNetworks shapes the result into a
         // QueryResult with that query.
         return L2VpnSessionService.listStretchNetworks(networkQuery, L2VpnSessionService
               .listAllAvailableStretchNetworks(client, edgeGateway, networkQuery,
                                                Optional.of(VDC_NETWORK_SUBINTERFACE_CONNECTION_TYPE)));
      }
   }

   /**
    * Builds one session per L2 tunnel on the edge. A vcdaOwned of true keeps only tunnels carrying
    * the [VCDA] description prefix; empty or false keeps all. Peer codes are not fetched here, so
    * toSession gets null and listed sessions carry a null peer code; getSession is the path that
    * fills it.
    */
   public List<L2VpnSession> listSessions(EdgeGateway edgeGateway,
                                          Optional<List<SortingInfo>> sort,
                                          Optional<Boolean> vcdaOwned) {
      validateEdgeType(edgeGateway);
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {

         // get all l2 tunnels
         String nsxvEdgeId = getNsxvEdgeId(client, edgeGateway.id);
         EdgeL2TConfig l2TunnelConfig;
         // The NsxvClient is scoped to the tunnel read only; a 404 becomes
         // L2VpnSessionNotFoundException with an empty session id, since no single session is
         // asked for.
         try (NsxvClient nsxvClient = acquireNsxvClient(edgeGateway.id)) {
            l2TunnelConfig = nsxvClient.edgeL2TConfig(nsxvEdgeId);
         } catch (NsxvException ex) {
            throw convertNsxvException(ex, edgeGateway, Optional.empty());
         }
         // A missing wrapper, a missing list or a list of size 0 returns early, before any ipsec,
         // statistics or network calls are made.
         if (l2TunnelConfig.l2Tunnels == null
             || l2TunnelConfig.l2Tunnels.l2Tunnels == null
             || l2TunnelConfig.l2Tunnels.l2Tunnels.size() == 0) {
            return Collections.emptyList();
         }

         // get ipsec configuration
         EdgeIpsecConfig ipsecConfig = client.getNsxvEdgeIpsecConfig(edgeGateway.id);

         // get statistics
         EdgeIpsecStatistics ipsecStatistics = getEdgeIpsecStatistics(client, edgeGateway.id);

         // get all subinterface org vdc networks
         List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks = getSubInterfaceOrgVdcNetworks(client, edgeGateway);

         // create c4 sessions
         List<L2VpnSession> sessions =
               l2TunnelConfig.l2Tunnels.l2Tunnels.stream()
                                                 .filter(l2Tunnel -> filterTunnel(l2Tunnel, vcdaOwned))
                                                 .map(l2Tunnel -> toSession(l2Tunnel,
                                                                            null,
                                                                            ipsecConfig,
                                                                            ipsecStatistics,
                                                                            edgeSubInterfaceOrgVdcNetworks,
                                                                            edgeGateway))
                                                 .collect(Collectors.toList());

         // Reached only when tunnels exist but the filter or mapping leaves none. toSession adds
         // the edge for every mapped session, so here the edge is dropped from telemetry only when
         // nothing was mapped in this call.
         if (sessions.isEmpty()) {
            telemetryEdges.remove(UUID.fromString(edgeGateway.id));
         }

         log.debug("Found {} l2vpn sessions for edge gateway {}", sessions.size(), edgeGateway.id);

         return sessions;
      } catch (VcloudException e) {
         throw convertL2VpnVcloudException(e, edgeGateway, Optional.empty());
      }
   }

   /**
    * Reads one tunnel and its peer codes in the same NsxvClient scope; the session's peer code is
    * the peer session whose ipsecSiteId matches the tunnel's site. A 404 on either NSXV read
    * becomes L2VpnSessionNotFoundException carrying the requested id, and a 403 on any vCloud call
    * becomes L2VpnNsxvPermissionDeniedException.
    */
   public L2VpnSession getSession(EdgeGateway edgeGateway, String l2VpnSessionId) {
      validateEdgeType(edgeGateway);
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {

         // get l2 tunnel
         String nsxvEdgeId = getNsxvEdgeId(client, edgeGateway.id);
         EdgeL2Tunnel l2Tunnel;
         EdgeL2TunnelPeerCodes l2TunnelPeerCodes;
         try (NsxvClient nsxvClient = acquireNsxvClient(edgeGateway.id)) {
            l2Tunnel = nsxvClient.edgeL2Tunnel(nsxvEdgeId, l2VpnSessionId);
            l2TunnelPeerCodes = nsxvClient.edgeL2TunnelPeerCodes(nsxvEdgeId, l2VpnSessionId);
         } catch (NsxvException ex) {
            throw convertNsxvException(ex, edgeGateway, Optional.of(l2VpnSessionId));
         }

         // get ipsec configuration
         EdgeIpsecConfig ipsecConfig = client.getNsxvEdgeIpsecConfig(edgeGateway.id);

         // get statistics
         EdgeIpsecStatistics ipsecStatistics = getEdgeIpsecStatistics(client, edgeGateway.id);

         // get all subinterface org vdc networks
         List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks = getSubInterfaceOrgVdcNetworks(client, edgeGateway);

         // create c4 session
         L2VpnSession session = toSession(l2Tunnel,
                                          l2TunnelPeerCodes,
                                          ipsecConfig,
                                          ipsecStatistics,
                                          edgeSubInterfaceOrgVdcNetworks,
                                          edgeGateway);
         return session;
      } catch (VcloudException e) {
         throw convertL2VpnVcloudException(e, edgeGateway, Optional.of(l2VpnSessionId));
      }
   }

   /**
    * Opens its own client and returns the list that the create and update paths take as
    * edgeSubInterfaceOrgVdcNetworks; it throws if the edge has no trunk vnic.
    */
   public List<SubInterfaceOrgVdcNetwork> getSubInterfaceOrgVdcNetworks(EdgeGateway edgeGateway) {
      validateEdgeType(edgeGateway);
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
         return getSubInterfaceOrgVdcNetworks(client, edgeGateway);
      }
   }

   /**
    * Returns created c4 session by given spec.
    */
   public Optional<L2VpnSession> getCreatedSession(EdgeGateway edgeGateway,
                                                   L2VpnSessionCreateSpec createSpec) {
      // Matches on local IP, remote IP and name together, because the create spec carries no
      // tunnel id. It lists all sessions, not only those marked [VCDA], and returns the first
      // match.
      List<L2VpnSession> sessions = listSessions(edgeGateway, Optional.empty(), Optional.empty());
      return sessions.stream()
                     .filter(s -> s.localEndpointIP.equals(createSpec.localEndpointIP)
                                  && s.remoteEndpointIP.equals(createSpec.remoteEndpointIP)
                                  && s.name.equals(createSpec.name))
                     .findFirst();
   }

   /**
    * Returns created ipsec site by given spec.
    */
   public Optional<EdgeIpsecConfig.Site> getCreatedIpsecSite(EdgeGateway edgeGateway,
                                                             L2VpnSessionCreateSpec createSpec) {
      // Reads the ipsec config afresh and matches on the same three fields as getCreatedSession;
      // the site returned has the siteId that toIpsecSiteCreateSpec left null. There is no
      // edge-type check or exception conversion here.
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
         EdgeIpsecConfig ipsecConfig = client.getNsxvEdgeIpsecConfig(edgeGateway.id);
         return getIpsecSites(ipsecConfig)
               .stream()
               .filter(s -> s.localIp.equals(createSpec.localEndpointIP)
                            && s.peerIp.equals(createSpec.remoteEndpointIP)
                            && s.name.equals(createSpec.name))
               .findFirst();
      }
   }

   /**
    * Validation runs in this order: edge type, then address format, key length and local IP range
    * from the spec alone, then checks against the live sites for tunnel subnet and endpoint pair
    * uniqueness, then that each requested network is a subinterface network on this edge. Only
    * when all pass is the full site list, with the new site appended, written back. The same write
    * switches the ipsec service on.
    */
   public String createIpsecSite(EdgeGateway edgeGateway,
                                 List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks,
                                 L2VpnSessionCreateSpec createSpec) {
      log.info("Creating Ipsec site in edge '{}' with spec '{}'", edgeGateway.id, createSpec);
      validateEdgeType(edgeGateway);
      validateCreateSpec(edgeGateway, createSpec);
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {

         // get ipsec configuration and sites
         EdgeIpsecConfig ipsecConfig = client.getNsxvEdgeIpsecConfig(edgeGateway.id);
         // getIpsecSites returns a new list, so the append below does not change ipsecConfig's own
         // list; the write sends the whole list, so existing sites must stay in it.
         List<EdgeIpsecConfig.Site> sites = getIpsecSites(ipsecConfig);

         // validate create spec
         validateUniqueTunnelInterface(createSpec.tunnelInterface, sites);
         validateUniqueRoute(createSpec.localEndpointIP, createSpec.remoteEndpointIP, sites);
         validateOrgVdcNetworksAreSupportedAndExist(edgeGateway, createSpec.orgVdcNetworkIds, edgeSubInterfaceOrgVdcNetworks);

         // to create new site
         EdgeIpsecConfig.Site newSite = toIpsecSiteCreateSpec(createSpec);
         sites.add(newSite);
         // Enabling is unconditional; a service that is already on stays on.
         ipsecConfig = ipsecConfig.withEnabled(true); // ensure service is started
         ipsecConfig = ipsecConfig.withSites(new EdgeIpsecConfig.Sites(sites));

         // update config
         String taskId = client.updateNsxvEdgeIpsecConfig(edgeGateway.id, ipsecConfig);
         // The task id from the config update is returned as a task URN for the caller to track.
         return VcdApiUtil.id2taskUrn(taskId);
      } catch (VcloudException e) {
         throw convertL2VpnVcloudException(e, edgeGateway, Optional.empty());
      }
   }

   /**
    * Second create step. It needs the ipsecSite read back after createIpsecSite, since its siteId
    * goes into the tunnel's transport session. The network check is repeated against the passed
    * list so that toNsxvStretchedVnics below never looks up an absent id.
    */
   public void createL2Tunnel(EdgeGateway edgeGateway,
                              List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks,
                              EdgeIpsecConfig.Site ipsecSite,
                              L2VpnSessionCreateSpec createSpec) {
      log.info("Creating L2 tunnel in edge '{}' for site '{}' with spec '{}'", edgeGateway.id, ipsecSite.siteId, createSpec);
      validateEdgeType(edgeGateway);
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
         // validate l2 params
         validateOrgVdcNetworksAreSupportedAndExist(edgeGateway, createSpec.orgVdcNetworkIds, edgeSubInterfaceOrgVdcNetworks);

         // ensure l2config is enabled and create tunnel
         String nsxvEdgeId = getNsxvEdgeId(client, edgeGateway.id);
         try (NsxvClient nsxvClient = acquireNsxvClient(edgeGateway.id)) {
            EdgeL2TConfig l2TunnelConfig = nsxvClient.edgeL2TConfig(nsxvEdgeId);
            // If the edge's L2 tunnel service is off, it is first switched on in hub mode with a
            // new tunnels config and written with createEdgeL2TConfig; an enabled config is left
            // as it is.
            if (!l2TunnelConfig.enabled) {
               l2TunnelConfig = l2TunnelConfig.withEnabled(true);
               l2TunnelConfig = l2TunnelConfig.withL2TunnelsConfig(new EdgeL2TConfig.L2TunnelsConfig("hub"));
               nsxvClient.createEdgeL2TConfig(nsxvEdgeId, l2TunnelConfig);
            }
            // create tunnel
            nsxvClient.createEdgeL2Tunnel(nsxvEdgeId, toTunnelCreateSpec(ipsecSite, createSpec, edgeSubInterfaceOrgVdcNetworks));
         } catch (NsxvException ex) {
            // A 404 here reports a not-found session with an empty id, since the tunnel has no id
            // yet.
            throw convertNsxvException(ex, edgeGateway, Optional.empty());
         }
      } catch (VcloudException e) {
         throw convertL2VpnVcloudException(e, edgeGateway, Optional.empty());
      }
   }

   /**
    * Progress is reported at fixed steps from 20 to 80 as each stage finishes. Only the name,
    * endpoints, tunnel interface address and key can change; the set of stretched networks must
    * stay the same, or L2VpnNsxvUpdateNetworksNotSupportedException is thrown.
    */
   public String updateSession(EdgeGateway edgeGateway,
                               String l2VpnSessionId,
                               L2VpnSessionUpdateSpec updateSpec,
                               JobExecution<?> jobExecution) {
      validateEdgeType(edgeGateway);
      jobExecution.onProgress(20);
      validateUpdateSpec(edgeGateway, updateSpec);
      jobExecution.onProgress(30);
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
         // get l2 tunnel
         String nsxvEdgeId = getNsxvEdgeId(client, edgeGateway.id);
         jobExecution.onProgress(40);

         // get all subinterface org vdc networks
         List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks =
               getSubInterfaceOrgVdcNetworks(client, edgeGateway);
         jobExecution.onProgress(50);

         // to validate new org vdc networks
         validateOrgVdcNetworksAreSupportedAndExist(edgeGateway, updateSpec.orgVdcNetworkIds, edgeSubInterfaceOrgVdcNetworks);

         EdgeL2Tunnel l2Tunnel;
         try (NsxvClient nsxvClient = acquireNsxvClient(edgeGateway.id)) {
            l2Tunnel = nsxvClient.edgeL2Tunnel(nsxvEdgeId, l2VpnSessionId);
         } catch (NsxvException ex) {
            throw convertNsxvException(ex, edgeGateway, Optional.of(l2VpnSessionId));
         }
         jobExecution.onProgress(60);

         // get ipsec configuration
         EdgeIpsecConfig ipsecConfig = client.getNsxvEdgeIpsecConfig(edgeGateway.id);
         jobExecution.onProgress(70);

         // get current site for associated l2 tunnel
         EdgeIpsecConfig.Site currentSite = resolveIpsecSite(l2Tunnel, ipsecConfig, edgeGateway);
         // currentSite was resolved through the tunnel's ipsec transport session and throws
         // L2VpnNsxvMissingIpsecSiteException if the tunnel names no site or its site is gone;
         // sites is a new list that is edited below and written back whole.
         List<EdgeIpsecConfig.Site> sites = getIpsecSites(ipsecConfig);

         // validate update spec
         if (!currentSite.tunnelInterface.ipAddress.equals(updateSpec.tunnelInterface)) {
            validateUniqueTunnelInterface(updateSpec.tunnelInterface, sites.stream()
                  .filter(s -> !s.siteId.equals(currentSite.siteId))
                  .collect(toList()));
         }
         // Checked against all sites, including the current one. The check runs only when the new
         // pair differs from the current site's own pair, so the current site cannot match it.
         if (!currentSite.localIp.equals(updateSpec.localEndpointIP)
             || !currentSite.peerIp.equals(updateSpec.remoteEndpointIP)) {
            validateUniqueRoute(updateSpec.localEndpointIP, updateSpec.remoteEndpointIP, sites);
         }
         // Must come after the existence check above, because toNsxvStretchedVnics inside it
         // assumes every requested id is in its map.
         validateOrgVdcNetworksUpdate(edgeGateway, l2Tunnel, currentSite.name, updateSpec.orgVdcNetworkIds, edgeSubInterfaceOrgVdcNetworks);

         // update site with new data
         EdgeIpsecConfig.Site updatedSite = toIpsecSiteUpdateSpec(currentSite, updateSpec);
         // Replacing by siteId moves the updated site to the end of the list; it keeps its siteId,
         // so the tunnel's transport session still points at it.
         sites.removeIf(s -> s.siteId.equals(currentSite.siteId));
         sites.add(updatedSite);

         // update ipsec config
         ipsecConfig = ipsecConfig.withSites(new EdgeIpsecConfig.Sites(sites));
         String taskId = client.updateNsxvEdgeIpsecConfig(edgeGateway.id, ipsecConfig);
         jobExecution.onProgress(80);
         return VcdApiUtil.id2taskUrn(taskId);
      } catch (VcloudException e) {
         throw convertL2VpnVcloudException(e, edgeGateway, Optional.of(l2VpnSessionId));
      }
   }

   /**
    * Writes the ipsec config back without the given site. An id that matches nothing still writes
    * the unchanged list and returns a task. There is no edge-type check, and a VcloudException
    * propagates unconverted.
    */
   public String deleteIpsecSite(EdgeGateway edgeGateway, String ipsecSiteId) {
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
         // remove existing site and update config
         EdgeIpsecConfig ipsecConfig = client.getNsxvEdgeIpsecConfig(edgeGateway.id);
         List<EdgeIpsecConfig.Site> sites = getIpsecSites(ipsecConfig);
         sites.removeIf(s -> s.siteId.equals(ipsecSiteId));
         ipsecConfig = ipsecConfig.withSites(new EdgeIpsecConfig.Sites(sites));
         String taskId = client.updateNsxvEdgeIpsecConfig(edgeGateway.id, ipsecConfig);
         return VcdApiUtil.id2taskUrn(taskId);
      }
   }

   /**
    * Deletes in dependency order: the tunnel is read first to learn its ipsec site id, then
    * deleted, and only then is its site removed. If the tunnel had no ipsec transport session,
    * L2VpnNsxvMissingIpsecSiteException is thrown after the tunnel is already gone.
    * deleteIpsecSite opens a second JsonVcloudClient while this one is still held.
    */
   public String deleteSession(EdgeGateway edgeGateway, String l2VpnSessionId, JobExecution<?> jobExecution) {
      try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
         // get the tunnel to be deleted
         String nsxvEdgeId = getNsxvEdgeId(client, edgeGateway.id);
         EdgeL2Tunnel l2Tunnel;
         try (NsxvClient nsxvClient = acquireNsxvClient(edgeGateway.id)) {
            l2Tunnel = nsxvClient.edgeL2Tunnel(nsxvEdgeId, l2VpnSessionId);
            // delete the l2tunnel first
            nsxvClient.deleteEdgeL2Tunnel(nsxvEdgeId, l2VpnSessionId);
         } catch (NsxvException ex) {
            throw convertNsxvException(ex, edgeGateway, Optional.of(l2VpnSessionId));
         }
         String ipsecSiteId = getIpsecSiteId(l2Tunnel).orElseThrow(() -> new L2VpnNsxvMissingIpsecSiteException(l2Tunnel.l2TunnelId, edgeGateway.name));
         return deleteIpsecSite(edgeGateway, ipsecSiteId);
      } catch (VcloudException e) {
         throw convertL2VpnVcloudException(e, edgeGateway, Optional.of(l2VpnSessionId));
      }
   }

   /**
    * Statistics are optional: any VcloudException, including a 403, is logged and null is
    * returned, which later maps to UNKNOWN status instead of failing the read.
    */
   private EdgeIpsecStatistics getEdgeIpsecStatistics(JsonVcloudClient client, String gatewayId) {
      EdgeIpsecStatistics ipsecStatistics = null;
      try {
         ipsecStatistics = client.getNsxvEdgeIpsecStatistics(gatewayId);
      } catch (VcloudException ex) {
         log.warn("Unable to read Ipsec statistics for edge '{}'", gatewayId, ex);
      }
      return ipsecStatistics;
   }

   /**
    * Fetches the edge summary once per gateway id and caches its objectId. containsKey followed by
    * get is not atomic, so two first calls may both fetch, and the later put overwrites with its
    * own value.
    */
   private String getNsxvEdgeId(JsonVcloudClient client, String gatewayId) {
      if (edgeNsxvIdMap.containsKey(gatewayId)) {
         return edgeNsxvIdMap.get(gatewayId);
      }
      EdgeSummary summary = client.getNsxvEdgeSummary(gatewayId);
      String id = summary.objectId;
      edgeNsxvIdMap.put(gatewayId, id);
      return id;
   }

   /**
    * Follows the gateway's backing ref to its vcenter ref using an admin client and caches the
    * result. The ref id must parse as a UUID, or UUID.fromString throws IllegalArgumentException.
    */
   private UUID getEdgeVcId(String gatewayId) {
      if (edgeVcIdMap.containsKey(gatewayId)) {
         return edgeVcIdMap.get(gatewayId);
      }
      try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
         // get edge gateway vcenter
         GatewayType gateway = vcd.getEdgeGateway(gatewayId);
         UUID vcId = UUID.fromString(gateway.getGatewayBackingRef().getVCRef().getId());
         edgeVcIdMap.put(gatewayId, vcId);
         return vcId;
      }
   }

   /**
    * Every NsxvClient targets the vcenter backing the gateway; callers in this class close it with
    * try-with-resources.
    */
   private NsxvClient acquireNsxvClient(String gatewayId) {
      UUID vcId = getEdgeVcId(gatewayId);
      return nsxvConnector.acquire(vcId);
   }

   //region filtering and validation
   static boolean filterTunnel(EdgeL2Tunnel tunnel, Optional<Boolean> vcdaOwned) {
      // An empty Optional or false keeps every tunnel; only an explicit true restricts to tunnels
      // that isVcdaOwnedTunnel accepts.
      boolean checkVcdaOwned = vcdaOwned.orElse(false);
      return checkVcdaOwned ? isVcdaOwnedTunnel(tunnel) : true;
   }

   /**
    * Ownership is read from the description prefix that toTunnelCreateSpec writes; a null
    * description or one without the prefix counts as not owned.
    */
   static boolean isVcdaOwnedTunnel(EdgeL2Tunnel tunnel) {
      return tunnel.description != null && tunnel.description.startsWith("[VCDA]");
   }

   /**
    * Any gateway type other than NSXV_BACKED is rejected, with the type's enum name and the
    * gateway name in the exception.
    */
   private static void validateEdgeType(EdgeGateway edgeGateway) {
      if (edgeGateway.gatewayType != EdgeGateway.GatewayType.NSXV_BACKED) {
         throw new L2VpnEdgeGatewayTypeNotSupportedException(edgeGateway.gatewayType.name(), edgeGateway.name);
      }
   }

   /**
    * Create requires a pre-shared key of at least 8 characters: null, empty or a 7-character key
    * such as "abc1234" throws BadUserInput for preSharedKey. Address format and the local IP range
    * check are delegated to L2VpnSessionService.
    */
   private static void validateCreateSpec(EdgeGateway edgeGateway, L2VpnSessionCreateSpec createSpec) {
      L2VpnSessionService.validateAddresses(createSpec.localEndpointIP,
                                            createSpec.remoteEndpointIP,
                                            createSpec.tunnelInterface);
      if (StringUtils.isEmpty(createSpec.preSharedKey)
          || createSpec.preSharedKey.length() < 8) {
         throw new BadUserInput("preSharedKey", SessionObfuscator.obfuscate(createSpec.preSharedKey));
      }
      L2VpnSessionService.validateIpIsInEdgeGatewayRange(edgeGateway, createSpec.localEndpointIP);
   }

   /**
    * Unlike create, a null or empty key is accepted here and means keep the current key, as
    * toIpsecSiteUpdateSpec does; only a non-empty key shorter than 8 characters is rejected.
    */
   private static void validateUpdateSpec(EdgeGateway edgeGateway, L2VpnSessionUpdateSpec updateSpec) {
      L2VpnSessionService.validateAddresses(updateSpec.localEndpointIP,
                                            updateSpec.remoteEndpointIP,
                                            updateSpec.tunnelInterface);
      if (!StringUtils.isEmpty(updateSpec.preSharedKey)
          && updateSpec.preSharedKey.length() < 8) {
         throw new BadUserInput("preSharedKey", SessionObfuscator.obfuscate(updateSpec.preSharedKey));
      }
      L2VpnSessionService.validateIpIsInEdgeGatewayRange(edgeGateway, updateSpec.localEndpointIP);
   }

   /**
    * Exact string match on the local and peer pair. The same local IP with another peer, or the
    * two addresses swapped, is no conflict. The exception names the first site that clashes.
    */
   static void validateUniqueRoute(String localEndpointIp,
                                   String remoteEndpointIp,
                                   List<EdgeIpsecConfig.Site> existingSites) {
      existingSites.stream()
                   .filter(s -> s.localIp.equals(localEndpointIp)
                                && s.peerIp.equals(remoteEndpointIp))
                   .findFirst()
                   .ifPresent(s -> {
                      throw new L2VpnNsxvRouteInUseException(localEndpointIp, remoteEndpointIp, s.name);
                   });
   }

   /**
    * A null or empty request passes with no checks. Requested plain ids are compared with urn2id
    * of each network's id. All absent ids are joined with commas into one exception; for example,
    * a request of [a, b] with only a on the edge reports "b".
    */
   private static void validateOrgVdcNetworksAreSupportedAndExist(EdgeGateway edgeGateway,
                                                                  List<String> orgVdcNetworkIds,
                                                                  List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks) {
      if (orgVdcNetworkIds == null || orgVdcNetworkIds.isEmpty()) {
         return; // handles only lists with elements
      }

      // toMap throws IllegalStateException if two subinterfaces resolve to the same network id.
      Map<String, SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworksMap =
            edgeSubInterfaceOrgVdcNetworks.stream()
                                          .collect(toMap(net -> VcdApiUtil.urn2id(net.orgVdcNetwork.id), net -> net));

      orgVdcNetworkIds = orgVdcNetworkIds.stream()
                                         .filter(id -> !edgeSubInterfaceOrgVdcNetworksMap.containsKey(id))
                                         .collect(toList());

      if (!orgVdcNetworkIds.isEmpty()) {
         throw new L2VpnMissingOrgVdcNetworksException(String.join(",", orgVdcNetworkIds),
                                                       edgeGateway.orgName,
                                                       edgeGateway.vdcName);
      }
   }

   /**
    * To ensure that the networks for updating the tunnel are still the same.
    */
   private static void validateOrgVdcNetworksUpdate(EdgeGateway edgeGateway,
                                                    EdgeL2Tunnel l2Tunnel,
                                                    String sessionName,
                                                    List<String> orgVdcNetworkIds,
                                                    List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks) {
      // Compares sets, so order and repeated ids do not matter, but any added or removed network
      // does. A null or empty request becomes an empty set, which matches only a tunnel that
      // stretches nothing, including one whose stretched list is null.
      Set<Integer> existingVnicIndexes = new HashSet<>();
      if (l2Tunnel.stretchedSubInterfaces != null
          && l2Tunnel.stretchedSubInterfaces.vnicIndexes != null) {
         existingVnicIndexes = new HashSet<>(l2Tunnel.stretchedSubInterfaces.vnicIndexes);
      }
      Set<Integer> newVnicIndexes = new HashSet<>(toNsxvStretchedVnics(orgVdcNetworkIds, edgeSubInterfaceOrgVdcNetworks).vnicIndexes);
      if (!existingVnicIndexes.equals(newVnicIndexes)) {
         throw new L2VpnNsxvUpdateNetworksNotSupportedException(sessionName, edgeGateway.name);
      }
   }

   private static void validateUniqueTunnelInterface(String tunnelInterface,
                                                     List<EdgeIpsecConfig.Site> ipsecSites) {
      String tunnelNetwork = new SubnetUtils(tunnelInterface).getInfo().getNetworkAddress();
      ipsecSites.stream()
                .filter(s -> {
                   if (s.tunnelInterface != null && s.tunnelInterface.ipAddress != null) {
                      return new SubnetUtils(s.tunnelInterface.ipAddress)
                            .getInfo().getNetworkAddress().equals(tunnelNetwork);
                   } else {
                      return false;
                   }
                })
                .findFirst()
                .ifPresent(t -> {
                   throw new L2VpnTunnelInterfaceInUseException(tunnelInterface, t.name);
                });
   }
   //endregion

   //region c4 session model mapping and book keeping
   private static List<SubInterfaceOrgVdcNetwork> getSubInterfaceOrgVdcNetworks(JsonVcloudClient client,
                                                                                EdgeGateway edgeGateway) {
      //read all edge gateway vnics
      EdgeVnics edgeVnics = client.getNsxvEdgeVnics(edgeGateway.id);
      //read all available subinterface org vdc networks
      List<OrgVdcNetwork> availableStretchNetworks = L2VpnSessionService
            .listAllAvailableStretchNetworks(client, edgeGateway, new NetworkQuery(), Optional.of(VDC_NETWORK_SUBINTERFACE_CONNECTION_TYPE));

      // resolve all "real" subinterface org vdc networks
      return resolveSubInterfaceOrgVdcNetworks(edgeVnics, availableStretchNetworks, edgeGateway);
   }

   /**
    * Joins the trunk vnic's subinterfaces to the offered networks. Null vnics or no trunk vnic
    * throws L2VpnNsxvMissingEdgeGatewayTrunkNicException, so each path that builds this list fails
    * on an edge without a trunk. Only the first trunk vnic is used.
    */
   private static List<SubInterfaceOrgVdcNetwork> resolveSubInterfaceOrgVdcNetworks(EdgeVnics edgeVnics,
                                                                                    List<OrgVdcNetwork> availableStretchOrgVdcNetworks,
                                                                                    EdgeGateway edgeGateway) {
      if (edgeVnics.vnics == null) {
         throw new L2VpnNsxvMissingEdgeGatewayTrunkNicException(edgeGateway.name);
      }
      EdgeVnics.Vnic edgeTrunkVnic = edgeVnics.vnics.stream()
                                                    .filter(vnic -> vnic.type.equals(EDGE_VNIC_TRUNK_TYPE))
                                                    .findFirst()
                                                    .orElseThrow(() -> new L2VpnNsxvMissingEdgeGatewayTrunkNicException(edgeGateway.name));
      EdgeVnics.SubInterfaces edgeTrunkSubInterfaces = edgeTrunkVnic.subInterfaces;
      if (edgeTrunkSubInterfaces != null
          && edgeTrunkSubInterfaces.subInterfaces != null) {
         // toMap throws IllegalStateException if two offered networks share a plain id.
         Map<String, OrgVdcNetwork> idToOrgVdcNetwork =
               availableStretchOrgVdcNetworks.stream()
                                             .collect(toMap(net -> VcdApiUtil.urn2id(net.id), net -> net));
         // Subinterfaces are joined to networks by logicalSwitchId against the plain network id. A
         // subinterface with no matching network is skipped.
         return edgeTrunkSubInterfaces.subInterfaces.stream()
                                                    .map(subInterface -> new SubInterfaceOrgVdcNetwork(subInterface,
                                                                                                       idToOrgVdcNetwork.get(subInterface.logicalSwitchId)))
                                                    .filter(net -> net.orgVdcNetwork != null)
                                                    .collect(toList());
      } else {
         // A trunk with no subinterfaces leaves nothing to stretch; any network requested later is
         // then reported missing by validateOrgVdcNetworksAreSupportedAndExist.
         return Collections.emptyList();
      }
   }

   /**
    * Pairs one trunk subinterface with the org vdc network it carries. subInterface.index is the
    * value stored in a tunnel's stretched vnic list, and subInterface.tunnelId is reported for
    * each stretched network.
    */
   public static class SubInterfaceOrgVdcNetwork {

      public final EdgeVnics.SubInterface subInterface;

      public final OrgVdcNetwork orgVdcNetwork;

      public SubInterfaceOrgVdcNetwork(EdgeVnics.SubInterface subInterface, OrgVdcNetwork orgVdcNetwork) {
         this.subInterface = subInterface;
         this.orgVdcNetwork = orgVdcNetwork;
      }
   }

   /**
    * Resolves the tunnel's ipsec site, which must exist or L2VpnNsxvMissingIpsecSiteException is
    * thrown; inside listSessions' stream this fails the whole list. It then picks that site's
    * statistic and peer session by siteId, either of which may be absent and is passed on as
    * empty.
    */
   private L2VpnSession toSession(EdgeL2Tunnel l2Tunnel,
                                  EdgeL2TunnelPeerCodes l2TunnelPeerCodes,
                                  EdgeIpsecConfig ipsecConfig,
                                  EdgeIpsecStatistics ipsecStatistics,
                                  List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks,
                                  EdgeGateway edgeGateway) {
      // resolve ipsec site from ipsec config
      EdgeIpsecConfig.Site ipsecSite = resolveIpsecSite(l2Tunnel, ipsecConfig, edgeGateway);
      Optional<EdgeIpsecStatistics.SiteStatistic> ipsecSiteStatistic = getIpsecSiteStatistic(ipsecSite.siteId, ipsecStatistics);
      Optional<EdgeL2TunnelPeerCodes.PeerSession> peerSession = getPeerSession(ipsecSite.siteId, l2TunnelPeerCodes);

      // to c4
      return toSession(l2Tunnel, peerSession, ipsecSite, ipsecSiteStatistic, edgeSubInterfaceOrgVdcNetworks, edgeGateway);
   }

   /**
    * Name, endpoints, tunnel address and key come from the ipsec site; id and description come
    * from the tunnel. Mode is always SERVER, matching the hub mode that createL2Tunnel sets. When
    * the gateway has no vdcId, its owner id and name are used in the vdc fields. Each call records
    * the edge in telemetryEdges.
    */
   private L2VpnSession toSession(EdgeL2Tunnel l2Tunnel,
                                  Optional<EdgeL2TunnelPeerCodes.PeerSession> peerSession,
                                  EdgeIpsecConfig.Site ipsecSite,
                                  Optional<EdgeIpsecStatistics.SiteStatistic> ipsecSiteStatistic,
                                  List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks,
                                  EdgeGateway edgeGateway) {
      // book keeping
      telemetryEdges.add(UUID.fromString(edgeGateway.id));
      // to c4
      return new L2VpnSession(l2Tunnel.l2TunnelId,
                              ipsecSite.name,
                              l2Tunnel.description,
                              ipsecSite.localIp,
                              ipsecSite.peerIp,
                              ipsecSite.tunnelInterface.ipAddress,
                              ipsecSite.psk,
                              toC4StretchedNetworks(l2Tunnel.stretchedSubInterfaces,
                                                    edgeSubInterfaceOrgVdcNetworks),
                              L2VpnSessionMode.SERVER, // always server
                              peerSession.map(s -> s.peerCode).orElse(null),
                              toSessionStatus(ipsecSiteStatistic.map(s -> s.ikeStatus).orElse(null)),
                              new L2VpnSessionEdgeGateway(edgeGateway.id,
                                                          edgeGateway.name,
                                                          edgeGateway.orgId,
                                                          edgeGateway.orgName,
                                                          edgeGateway.vdcId != null ? edgeGateway.vdcId : edgeGateway.ownerId,
                                                          edgeGateway.vdcId != null ? edgeGateway.vdcName : edgeGateway.ownerName));
   }

   /**
    * @return list of edges for which at least a l2vpn c4 session operation was performed
    */
   public Collection<UUID> getTelemetryEdges() {
      // Returns a copy, so callers iterate over a snapshot that later adds or removes do not
      // change.
      return new ArrayList<>(telemetryEdges);
   }

   /**
    * Maps each vnic index in the tunnel, in the tunnel's order, to the subinterface with that
    * index, giving the network's plain id, its name and the subinterface's tunnelId. A null
    * wrapper or null index list yields an empty list.
    */
   private static List<L2VpnStretchedNetwork> toC4StretchedNetworks(EdgeL2Tunnel.StretchedVnics l2TunnelStretchedSubInterfaces,
                                                                    List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks) {
      if (l2TunnelStretchedSubInterfaces == null
          || l2TunnelStretchedSubInterfaces.vnicIndexes == null) {
         return Collections.emptyList();
      }
      Map<Integer, SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworksMap =
            edgeSubInterfaceOrgVdcNetworks.stream()
                                          .collect(toMap(net -> net.subInterface.index, net -> net));
      return l2TunnelStretchedSubInterfaces.vnicIndexes
            .stream()
            .map(index -> {
               SubInterfaceOrgVdcNetwork subInterfaceOrgVdcNetwork = edgeSubInterfaceOrgVdcNetworksMap.get(index);
               return new L2VpnStretchedNetwork(VcdApiUtil.urn2id(subInterfaceOrgVdcNetwork.orgVdcNetwork.id),
                                                subInterfaceOrgVdcNetwork.orgVdcNetwork.name,
                                                subInterfaceOrgVdcNetwork.subInterface.tunnelId);
            })
            .collect(toList());
   }

   /**
    * A missing statistic gives UNKNOWN with no message. Otherwise channelStatus is upper-cased and
    * matched to a RuntimeStatus constant name; a null channelStatus (NullPointerException) or a
    * name with no constant (IllegalArgumentException) also gives UNKNOWN, and the failure message
    * is kept in both cases.
    */
   private static L2VpnSessionStatus toSessionStatus(EdgeIpsecStatistics.IkeStatus status) {
      if (status == null) {
         return new L2VpnSessionStatus(null, L2VpnSessionStatus.RuntimeStatus.UNKNOWN);
      }
      L2VpnSessionStatus.RuntimeStatus value;
      try {
         value = L2VpnSessionStatus.RuntimeStatus.valueOf(status.channelStatus.toUpperCase());
      } catch (IllegalArgumentException | NullPointerException e) {
         value = L2VpnSessionStatus.RuntimeStatus.UNKNOWN;
      }
      return new L2VpnSessionStatus(status.failureMessage, value);
   }

   private EdgeIpsecConfig.Site toIpsecSiteCreateSpec(L2VpnSessionCreateSpec createSpec) {
      return new EdgeIpsecConfig.Site(true,
                                      createSpec.name,
                                      createSpec.localEndpointIP,
                                      createSpec.localEndpointIP,
                                      createSpec.remoteEndpointIP,
                                      createSpec.remoteEndpointIP,
                                      IPSEC_SESSION_TYPE,
                                      new EdgeIpsecConfig.TunnelInterface(null,
                                                                          createSpec.tunnelInterface,
                                                                          ipsecTunnelInterfaceMtu),
                                      ipsecEncryptionAlgorithm,
                                      true,
                                      ipsecDhGroup,
                                      new EdgeIpsecConfig.Subnets(Arrays.asList("0.0.0.0/0")),
                                      new EdgeIpsecConfig.Subnets(Arrays.asList("0.0.0.0/0")),
                                      createSpec.preSharedKey,
                                      ipsecAuthenticationMode,
                                      null,
                                      null,
                                      ipsecIkeOption,
                                      ipsecDigestAlgorithm,
                                      false,
                                      "none");
   }

   /**
    * Only the name, both endpoints (again used as ids and addresses), the tunnel address and, when
    * a non-empty key is given, the key change. Everything else, including siteId, enabled, label
    * and MTU, is copied from the current site, so the tunnel's reference to it stays valid.
    */
   private static EdgeIpsecConfig.Site toIpsecSiteUpdateSpec(EdgeIpsecConfig.Site currentSite, L2VpnSessionUpdateSpec updateSpec) {
      return new EdgeIpsecConfig.Site(currentSite.enabled,
                                      updateSpec.name,
                                      updateSpec.localEndpointIP,
                                      updateSpec.localEndpointIP,
                                      updateSpec.remoteEndpointIP,
                                      updateSpec.remoteEndpointIP,
                                      currentSite.ipsecSessionType,
                                      new EdgeIpsecConfig.TunnelInterface(currentSite.tunnelInterface.label,
                                                                          updateSpec.tunnelInterface,
                                                                          currentSite.tunnelInterface.mtu),
                                      currentSite.encryptionAlgorithm,
                                      currentSite.enablePfs,
                                      currentSite.dhGroup,
                                      currentSite.localSubnets,
                                      currentSite.peerSubnets,
                                      !StringUtils.isEmpty(updateSpec.preSharedKey) ? updateSpec.preSharedKey : currentSite.psk,
                                      currentSite.authenticationMode,
                                      currentSite.extension,
                                      currentSite.siteId,
                                      currentSite.ikeOption,
                                      currentSite.digestAlgorithm,
                                      currentSite.responderOnly,
                                      currentSite.complianceSuite);
   }

   /**
    * The tunnel gets a null id, is enabled, takes the spec's name and the [VCDA] marker as its
    * description, and has exactly one ipsec transport session that points at the site's id, which
    * getIpsecSiteId reads back.
    */
   private static EdgeL2Tunnel toTunnelCreateSpec(EdgeIpsecConfig.Site ipsecSite,
                                                  L2VpnSessionCreateSpec createSpec,
                                                  List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks) {
      return new EdgeL2Tunnel(null,
                              true,
                              createSpec.name,
                              "[VCDA]", //will be used to list "my" sessions
                              toNsxvStretchedVnics(createSpec.orgVdcNetworkIds, edgeSubInterfaceOrgVdcNetworks),
                              new EdgeL2Tunnel.TransportSessions(
                                    Arrays.asList(new EdgeL2Tunnel.TransportSession(TUNNEL_TRANSPORT_SESSION_IPSEC_PROTOCOL,
                                                                                    new EdgeL2Tunnel.IpsecSession(ipsecSite.siteId, null))
                                    )));
   }

   /**
    * Turns plain network ids into subinterface vnic indexes in request order; null or empty gives
    * an empty list rather than null. Each id must be in the map, which
    * validateOrgVdcNetworksAreSupportedAndExist ensures on every calling path.
    */
   private static EdgeL2Tunnel.StretchedVnics toNsxvStretchedVnics(List<String> orgVdcNetworkIds,
                                                            List<SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworks) {
      if (orgVdcNetworkIds == null || orgVdcNetworkIds.isEmpty()) {
         return new EdgeL2Tunnel.StretchedVnics(Collections.emptyList());
      }
      Map<String, SubInterfaceOrgVdcNetwork> edgeSubInterfaceOrgVdcNetworksMap =
            edgeSubInterfaceOrgVdcNetworks.stream()
                                          .collect(toMap(net -> VcdApiUtil.urn2id(net.orgVdcNetwork.id), net -> net));
      return new EdgeL2Tunnel.StretchedVnics(orgVdcNetworkIds.stream()
                                                             .map(networkId -> edgeSubInterfaceOrgVdcNetworksMap.get(networkId).subInterface.index)
                                                             .collect(toList()));
   }
   //endregion

   //region ipsec sites resolution
   private static List<EdgeIpsecConfig.Site> getIpsecSites(EdgeIpsecConfig ipsecConfig) {
      // Returns a new mutable list, empty when the config has no sites, so callers may add or
      // remove entries without touching ipsecConfig.
      List<EdgeIpsecConfig.Site> sites = new ArrayList<>();
      if (ipsecConfig.sites != null && ipsecConfig.sites.sites != null) {
         sites = new ArrayList<>(ipsecConfig.sites.sites);
      }
      return sites;
   }

   /**
    * Two lookups with the same error: the tunnel must name a site, and that site must still be in
    * the given config.
    */
   private static EdgeIpsecConfig.Site resolveIpsecSite(EdgeL2Tunnel l2Tunnel, EdgeIpsecConfig ipsecConfig, EdgeGateway edgeGateway) {
      // resolve ipsec site id
      String ipsecSiteId = getIpsecSiteId(l2Tunnel).orElseThrow(() -> new L2VpnNsxvMissingIpsecSiteException(l2Tunnel.l2TunnelId, edgeGateway.name));
      log.debug("Found ipsec site id {} for l2 tunnel {}", ipsecSiteId, l2Tunnel.l2TunnelId);
      // get the site details
      return getIpsecSite(ipsecConfig, ipsecSiteId).orElseThrow(() -> new L2VpnNsxvMissingIpsecSiteException(l2Tunnel.l2TunnelId, edgeGateway.name));
   }

   /**
    * Null statistics, as after a failed read, or a missing statistics list gives empty; otherwise
    * the first entry with this site id.
    */
   private static Optional<EdgeIpsecStatistics.SiteStatistic> getIpsecSiteStatistic(String ipsecSiteId,
                                                                                    EdgeIpsecStatistics ipsecStatistics) {
      if (ipsecStatistics != null && ipsecStatistics.siteStatistics != null) {
         return ipsecStatistics.siteStatistics.stream().filter(statistic -> statistic.siteId.equals(ipsecSiteId)).findFirst();
      } else {
         return Optional.empty();
      }
   }

   /**
    * Only getSession passes peer codes; listSessions passes null, which gives empty here. A
    * non-null object is expected to have a peerSessions list.
    */
   private static Optional<EdgeL2TunnelPeerCodes.PeerSession> getPeerSession(String ipsecSiteId, EdgeL2TunnelPeerCodes peerCodes) {
      if (peerCodes == null) {
         return Optional.empty();
      }
      return peerCodes.peerSessions.stream().filter(session -> session.ipsecSiteId.equals(ipsecSiteId)).findFirst();
   }

   /**
    * First site whose id equals the given id, or empty if there is none.
    */
   private static Optional<EdgeIpsecConfig.Site> getIpsecSite(EdgeIpsecConfig ipsecConfig,
                                                              String ipsecSiteId) {
      return getIpsecSites(ipsecConfig)
            .stream()
            .filter(s -> s.siteId.equals(ipsecSiteId))
            .findFirst();
   }

   /**
    * Takes the first transport session whose protocol is ipsec; a missing or empty list, or one
    * with only other protocols, gives empty.
    */
   private static Optional<String> getIpsecSiteId(EdgeL2Tunnel l2Tunnel) {
      if (l2Tunnel.transportSessions == null
          || l2Tunnel.transportSessions.transportSessions == null
          || l2Tunnel.transportSessions.transportSessions.size() == 0) {
         return Optional.empty();
      }
      return l2Tunnel.transportSessions.transportSessions.stream()
                                                         .filter(s -> s.protocol.equals(TUNNEL_TRANSPORT_SESSION_IPSEC_PROTOCOL))
                                                         .map(s -> s.ipsecSession.ipsecSiteId)
                                                         .findFirst();
   }
   //endregion

   //region error handling
   static RuntimeException convertNsxvException(NsxvException e,
                                                EdgeGateway edgeGateway,
                                                Optional<String> l2VpnSessionId) {
      // Only a 404 is translated, into L2VpnSessionNotFoundException with the given session id or
      // an empty string; any other NsxvException is returned unchanged, and callers throw whatever
      // is returned.
      if (e.httpResponseCode == 404) {
         log.warn("Received NSXV VPN not found error", e);
         return new L2VpnSessionNotFoundException(l2VpnSessionId.orElse(""), edgeGateway.name);
      }
      return e;
   }

   static RuntimeException convertL2VpnVcloudException(VcloudException e,
                                                       EdgeGateway  edgeGateway,
                                                       Optional<String> l2VpnSessionId) {
      // Only a 403 is translated, into L2VpnNsxvPermissionDeniedException naming the org; every
      // other code, including 404, is returned unchanged for the caller to throw.
      if (e.httpResponseCode == 403) {
         log.warn("Received L2 VPN VCD forbidden error", e);
         return new L2VpnNsxvPermissionDeniedException(edgeGateway.orgName);
      }
      return e;
   }
   //endregion
}
