/*
 * Manages the client side of layer-2 VPN sessions on an autonomous edge: listing, reading,
 * creating, updating and deleting sessions, and binding VLAN-backed router ports to them. Each
 * operation acquires an edge client from the connector, reads or writes the edge session, then
 * reconciles the edge's VPN router ports so that each requested VLAN carries an L2 extension
 * naming the session and the tunnel id of the matching server-side stretched network. The paired
 * server session is found again through the edge session description, which holds
 * "edgeGatewayId:sessionId". Create and update check every input against the edge's available
 * stretch networks and the server session's networks before any edge write, and report progress
 * through the job execution.
 */
package com.vmware.h4.replicator.services.onprem;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.api.exceptions.L2VpnSessionNotFoundException;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnStretchedNetwork;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.autoedge.EdgeUplinkPort;
import com.vmware.h4.replicator.api.autoedge.VcInventoryNetwork;
import com.vmware.h4.replicator.api.autoedge.VcInventoryNetworkConfig;
import com.vmware.h4.replicator.api.exceptions.AutonomousEdgeSingleL2VpnClientSessionSupportedException;
import com.vmware.h4.replicator.api.exceptions.AutonomousEdgeStretchNetworksExceededException;
import com.vmware.h4.replicator.api.exceptions.L2VpnClientSessionLocalAddressException;
import com.vmware.h4.replicator.api.exceptions.L2VpnClientSessionNotFoundException;
import com.vmware.h4.replicator.api.exceptions.L2VpnDuplicateClientNetworkException;
import com.vmware.h4.replicator.api.exceptions.L2VpnDuplicateVlanIdException;
import com.vmware.h4.replicator.api.exceptions.L2VpnInvalidClientNetworkException;
import com.vmware.h4.replicator.api.exceptions.L2VpnInvalidServerNetworkException;
import com.vmware.h4.replicator.api.exceptions.L2VpnInvalidTunnelIdException;
import com.vmware.h4.replicator.api.exceptions.L2VpnInvalidVlanIdException;
import com.vmware.h4.replicator.api.exceptions.L2VpnServerSessionNotProvidedException;
import com.vmware.h4.replicator.api.l2vpn.ClientNetwork;
import com.vmware.h4.replicator.api.l2vpn.ClientSession;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionCreateSpec;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionStatus;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionUpdateSpec;
import com.vmware.h4.replicator.api.l2vpn.ServerNetwork;
import com.vmware.h4.replicator.api.l2vpn.ServerSession;
import com.vmware.h4.replicator.api.l2vpn.ServerSessionId;
import com.vmware.h4.replicator.api.l2vpn.StretchedNetwork;
import com.vmware.nsx.autonomous.edge.api.model.ports.L2Extension;
import com.vmware.nsx.autonomous.edge.api.model.ports.LogicalRouterPort;
import com.vmware.nsx.autonomous.edge.api.model.vpn.L2VPNSession;
import com.vmware.nsx.autonomous.edge.api.model.vpn.L2VPNSessionStatistics;
import com.vmware.nsx.autonomous.edge.api.model.vpn.TransportTunnel;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeClient;
import com.vmware.rest.client.exception.AbstractUnexpectedResponseStatusError;
import com.vmware.rest.client.exception.UnexpectedJsonResponseStatusError;
import com.vmware.va.exceptions.net.InvalidIpAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Active only under the "onprem" Spring profile; all edge access goes through the injected
 * connector, and cloud-side session data through the cloud session service.
 */
@Service
@Profile("onprem")
public class L2VpnClientSessionService {

   private static final Logger log = LoggerFactory.getLogger(L2VpnClientSessionService.class);

   @Autowired
   protected AutonomousEdgeRepo edgeRepo;

   @Autowired
   protected AutonomousEdgeConnector edgeConnector;

   @Autowired
   protected AutonomousEdgeNetworkService edgeNetworkService;

   @Autowired
   protected L2VpnCloudSessionService cloudSessionService;

   /**
    * Upper bound on stretched networks per create or update spec, read from the edge.max.networks
    * property with 14 when unset; a spec with more entries is rejected before anything is
    * validated or written.
    */
   @Value("${edge.max.networks:14}")
   protected int maxStretchNetworks;

   /**
    * Builds one ClientSession per L2 VPN session on the edge, each enriched with its statistics,
    * its stretched networks and its server session; an edge without sessions yields an empty list
    * and skips the port and network reads.
    */
   public List<ClientSession> listSessions(UUID autonomousEdgeId) {
      // Resolved before the edge client is acquired, so an unknown edge fails here without opening
      // a connection.
      UUID cloudId = getCloudId(autonomousEdgeId);
      try (AutonomousEdgeClient edgeClient = edgeConnector.acquire(autonomousEdgeId)) {
         List<L2VPNSession> edgeSessions = edgeClient.l2VpnSessions().results;
         if (edgeSessions.isEmpty()) {
            return Collections.emptyList();
         }
         // Ports are read once and shared by every session in the stream, since each session only
         // picks out the ports whose extensions name it.
         List<LogicalRouterPort> edgeVpnPorts = getEdgeVpnPorts(edgeClient);

         List<VcInventoryNetwork> edgeAvailableStretchNetworks = new ArrayList<>();
         // Failure to list local networks is tolerated: the list stays empty and client network
         // ids and names come back null instead of failing the whole listing.
         try {
            edgeAvailableStretchNetworks
                  .addAll(edgeNetworkService.listAvailableStretchNetworks(autonomousEdgeId));
         } catch (Exception e) {
            log.warn("Unable to read available stretch networks for edge {}", autonomousEdgeId, e);
         }

         return edgeSessions.stream().map(s -> {
            // Statistics are fetched per session inside the stream, so listing n sessions costs n
            // statistics calls on the same edge client.
            L2VPNSessionStatistics edgeSessionStatistics = edgeClient.l2VpnSessionStatistics(s.id);

            // The server session id is recovered from the description written at create time; a
            // null result flows through as a session with no server data and the not-found flag
            // set.
            ServerSessionId serverSessionId = decodeServerSessionId(s.id, s.description);

            Pair<L2VpnSession, Boolean> serverSessionPair = getServerSession(serverSessionId, cloudId);

            return toClientSession(s, edgeSessionStatistics, edgeVpnPorts,
                  edgeAvailableStretchNetworks, serverSessionId, serverSessionPair.getLeft(), serverSessionPair.getRight());
         }).collect(Collectors.toList());
      }
   }

   /**
    * Same assembly as listSessions for one session; getEdgeSession turns a 404 into a not-found
    * exception before statistics or ports are read.
    */
   public ClientSession getSession(UUID autonomousEdgeId, String clientSessionId) {
      UUID cloudId = getCloudId(autonomousEdgeId);

      try (AutonomousEdgeClient edgeClient = edgeConnector.acquire(autonomousEdgeId);) {

         L2VPNSession edgeSession = getEdgeSession(edgeClient, autonomousEdgeId, clientSessionId);

         L2VPNSessionStatistics edgeSessionStatistics = edgeClient.l2VpnSessionStatistics(clientSessionId);

         List<LogicalRouterPort> edgeVpnPorts = getEdgeVpnPorts(edgeClient);

         // The empty default keeps toClientSession working when the local network listing throws.
         List<VcInventoryNetwork> edgeAvailableStretchNetworks = new ArrayList<>();
         try {
            edgeAvailableStretchNetworks =
                  edgeNetworkService.listAvailableStretchNetworks(autonomousEdgeId);
         } catch (Exception e) {
            log.warn("Unable to read available stretch networks for edge {}", autonomousEdgeId, e);
         }

         ServerSessionId serverSessionId = decodeServerSessionId(edgeSession.id, edgeSession.description);
         Pair<L2VpnSession, Boolean> serverSessionPair = getServerSession(serverSessionId, cloudId);

         return toClientSession(edgeSession, edgeSessionStatistics, edgeVpnPorts,
               edgeAvailableStretchNetworks, serverSessionId, serverSessionPair.getLeft(), serverSessionPair.getRight());
      }
   }

   /**
    * Creates an edge session paired with an existing server session, then attaches the requested
    * VLANs to it; all validation runs before the first edge write, so a rejected spec leaves the
    * edge unchanged.
    */
   public ClientSession createSession(UUID autonomousEdgeId, String cloudAuth,
         ClientSessionCreateSpec createSpec, JobExecution<ClientSession> jobExecution) {

      AutonomousEdgeInfo edgeInfo = edgeRepo.getEdge(autonomousEdgeId);

      UUID cloudId = getCloudId(edgeInfo);

      // get server session
      jobExecution.onProgress(10);
      if (createSpec.serverSessionId == null) {
         throw new L2VpnServerSessionNotProvidedException();
      }
      ServerSessionId serverSessionId = createSpec.serverSessionId;
      // Uses the caller's cloud credentials, so a server session the caller cannot see fails the
      // create here.
      L2VpnSession serverSession = cloudSessionService.getSession(cloudId, cloudAuth,
            serverSessionId.edgeGatewayId, serverSessionId.sessionId);
      jobExecution.onProgress(15);

      // get all available edge networks
      List<VcInventoryNetwork> edgeAvailableStretchNetworks =
            edgeNetworkService.listAvailableStretchNetworks(autonomousEdgeId);
      jobExecution.onProgress(20);

      // validate stretched networks specs
      if (createSpec.stretchedNetworks.size() > maxStretchNetworks) {
         throw new AutonomousEdgeStretchNetworksExceededException(edgeInfo.name,
               Integer.toString(maxStretchNetworks));
      }
      // Yields the VLAN-to-tunnel map that drives the port reconciliation after the session
      // exists; duplicate VLANs or client networks throw here.
      LinkedHashMap<Integer, Integer> vlanIdToTunnelIdMap = validateAndResolveNetworksSpecs(
            createSpec.stretchedNetworks, edgeAvailableStretchNetworks,
            serverSession.stretchedNetworks);
      jobExecution.onProgress(30);

      // validate addresses
      validateAddresses(createSpec.localAddress, createSpec.remoteAddress);
      // The local address must equal the address part of the edge uplink port subnet, not merely
      // be a valid IP.
      validateLocalAddressUplinkPort(autonomousEdgeId, createSpec.localAddress);

      try (AutonomousEdgeClient edgeClient = edgeConnector.acquire(autonomousEdgeId)) {
         L2VPNSession edgeSession;
         try {
         // The description passed in encodes the server session id so later reads can re-pair the
         // sessions.
         edgeSession = edgeClient.createL2VpnSession(
               toEdgeSessionCreateSpec(createSpec, serverSession));
         } catch (UnexpectedJsonResponseStatusError exception) {
            // A JSON error response whose error_code is 205001 is mapped to the
            // single-client-session exception; any other error is rethrown unchanged.
            if (((ObjectNode) exception.responseBody).findValue("error_code").asInt() == 205001){
               throw new AutonomousEdgeSingleL2VpnClientSessionSupportedException(edgeInfo.name);
            } else {
               throw exception;
            }
         }
         jobExecution.onProgress(50);

         // Ports are reconciled only after the session exists, because each L2 extension must
         // carry the new session id.
         List<LogicalRouterPort> sessionPorts =
               updateVpnRouterPorts(edgeClient, edgeSession.id, vlanIdToTunnelIdMap);
         jobExecution.onProgress(75);

         L2VPNSessionStatistics edgeSessionStatistics =
               edgeClient.l2VpnSessionStatistics(edgeSession.id);

         // The server session was just read successfully, so the not-found flag is always false
         // here.
         return toClientSession(edgeSession, edgeSessionStatistics, sessionPorts,
               edgeAvailableStretchNetworks,serverSessionId,serverSession, false);
      }
   }

   /**
    * Replaces name, addresses and stretched networks of an existing session; the server session id
    * is taken from the existing pairing when present, or from the spec only if the session has
    * none.
    */
   public ClientSession updateSession(UUID autonomousEdgeId, String clientSessionId,
         String cloudAuth, ClientSessionUpdateSpec updateSpec,
         JobExecution<ClientSession> jobExecution) {
      AutonomousEdgeInfo edgeInfo = edgeRepo.getEdge(autonomousEdgeId);

      UUID cloudId = getCloudId(edgeInfo);

      // Reads the current session through getSession, which opens its own edge client and throws
      // if the session is missing.
      ClientSession clientSession = getSession(autonomousEdgeId, clientSessionId);
      jobExecution.onProgress(10);

      // get server session id
      ServerSessionId serverSessionId = validateAndResolveServerSessionId(clientSession, updateSpec);

      // get server session and check it exists
      L2VpnSession serverSession = cloudSessionService.getSession(cloudId, cloudAuth,
            serverSessionId.edgeGatewayId, serverSessionId.sessionId);
      jobExecution.onProgress(15);

      // get all available edge networks
      List<VcInventoryNetwork> edgeAvailableStretchNetworks =
            edgeNetworkService.listAvailableStretchNetworks(autonomousEdgeId);
      jobExecution.onProgress(20);

      // validate stretched network specs
      if (updateSpec.stretchedNetworks.size() > maxStretchNetworks) {
         throw new AutonomousEdgeStretchNetworksExceededException(edgeInfo.name,
               Integer.toString(maxStretchNetworks));
      }
      // The full desired set of networks is resolved, not a delta; VLANs absent from the spec are
      // detached from the session during reconciliation.
      LinkedHashMap<Integer, Integer> vlanIdToTunnelIdMap =
            validateAndResolveNetworksSpecs(updateSpec.stretchedNetworks,
                  edgeAvailableStretchNetworks, serverSession.stretchedNetworks);
      jobExecution.onProgress(30);

      // validate addresses
      validateAddresses(updateSpec.localAddress, updateSpec.remoteAddress);
      validateLocalAddressUplinkPort(autonomousEdgeId, updateSpec.localAddress);

      try (AutonomousEdgeClient edgeClient = edgeConnector.acquire(autonomousEdgeId)) {
         // The update reuses the client session id so the edge modifies the existing session
         // rather than creating one.
         L2VPNSession edgeSession =
               edgeClient.updateL2VpnSession(
                     toEdgeSessionUpdateSpec(clientSession.id, updateSpec, serverSession));
         jobExecution.onProgress(50);

         List<LogicalRouterPort> sessionPorts =
               updateVpnRouterPorts(edgeClient, edgeSession.id, vlanIdToTunnelIdMap);
         jobExecution.onProgress(75);

         L2VPNSessionStatistics edgeSessionStatistics =
               edgeClient.l2VpnSessionStatistics(edgeSession.id);

         return toClientSession(edgeSession, edgeSessionStatistics, sessionPorts,
               edgeAvailableStretchNetworks, serverSessionId, serverSession, false);
      }
   }

   /**
    * Detaches the session from all its ports before deleting the session itself, so no port is
    * left with an extension naming a removed session.
    */
   public void deleteSession(UUID autonomousEdgeId, String clientSessionId,
         JobExecution<Void> jobExecution) {

      try (AutonomousEdgeClient edgeClient = edgeConnector.acquire(autonomousEdgeId)) {
         // check if session exists
         getEdgeSession(edgeClient, autonomousEdgeId, clientSessionId);
         jobExecution.onProgress(25);

         // clean the associations between session ports and session
         updateVpnRouterPorts(edgeClient, clientSessionId, new LinkedHashMap<>());
         jobExecution.onProgress(75);

         // delete session on the edge
         edgeClient.deleteL2VpnSession(clientSessionId);
      }
   }

   /**
    * The cloud a session belongs to is the edge's manager id.
    */
   private UUID getCloudId(AutonomousEdgeInfo edgeInfo) {
      UUID cloudId = edgeInfo.managerId;
      return cloudId;
   }

   private UUID getCloudId(UUID autonomousEdgeId) {
      return getCloudId(edgeRepo.getEdge(autonomousEdgeId));
   }

   /**
    * Returns the server session and a not-found flag: a null id or a not-found exception gives
    * (null, true), any other failure gives (null, false) so unreachable data is not reported as
    * missing, and success gives (session, false).
    */
   private Pair<L2VpnSession, Boolean> getServerSession(ServerSessionId serverSessionId, UUID cloudId) {
      L2VpnSession serverSession = null;
      boolean serverSessionNotFound = true;
      if (serverSessionId != null) {
         try {
            serverSession = cloudSessionService.getMonitoringSession(cloudId,
                  serverSessionId.edgeGatewayId, serverSessionId.sessionId);
            serverSessionNotFound = false;
         } catch (L2VpnSessionNotFoundException e) {
            log.warn(
                  "Server session not found for edge gateway id: {} with session id: {}", serverSessionId.edgeGatewayId, serverSessionId.sessionId,
                  e);
         } catch (Exception e) {
            serverSessionNotFound = false;
            log.warn(
                  "Unable to read server session for edge gateway id: {} with session id: {}", serverSessionId.edgeGatewayId, serverSessionId.sessionId,
                  e);
         }
      }
      return ImmutablePair.of(serverSession, serverSessionNotFound);
   }

   /**
    * Applies the VLAN map to the edge in three passes: update existing ports (attach or detach),
    * delete updated ports left without extensions, then create ports for VLANs with no port; the
    * result is the created ports plus the updated ports that still name the session.
    */
   private List<LogicalRouterPort> updateVpnRouterPorts(AutonomousEdgeClient edgeClient,
         String clientSessionId, LinkedHashMap<Integer, Integer> vlanIdToTunnelIdMap) {
      List<LogicalRouterPort> edgeVpnPorts = getEdgeVpnPorts(edgeClient);
      List<LogicalRouterPort> portsSpecs = resolveSessionPortSpecs(edgeVpnPorts, clientSessionId,
            vlanIdToTunnelIdMap);
      // update already existing ports
      List<LogicalRouterPort> updatedPorts = bulkEdgeUpdatePorts(edgeClient,
            portsSpecs.stream().filter(p -> p.id != null).collect(Collectors.toList()));
      // delete ports that are not used anymore in the system
      bulkEdgeDeleteUnusedPorts(edgeClient, updatedPorts);
      // create new ports
      List<LogicalRouterPort> createdPorts = bulkEdgeCreatePorts(edgeClient,
            portsSpecs.stream().filter(p -> p.id == null).collect(Collectors.toList()));

      // concatenate updated and created ports and return
      List<LogicalRouterPort> sessionPorts = new ArrayList<>();
      sessionPorts.addAll(createdPorts);
      // Detached ports are dropped here because they no longer carry an extension for this
      // session.
      sessionPorts.addAll(filterSessionPorts(clientSessionId, updatedPorts));
      return sessionPorts;
   }

   /**
    * Rejects a local address that differs from the uplink port address; for a subnet "x/24" the
    * address part compared is x.
    */
   private void validateLocalAddressUplinkPort(UUID autonomousEdgeId, String sessionLocalAddress) {
      EdgeUplinkPort uplinkPort = edgeNetworkService.getUplinkPort(autonomousEdgeId);
      // validate session local address is the uplink port address
      if (!new SubnetUtils(uplinkPort.subnet).getInfo().getAddress()
            .equals(sessionLocalAddress)) {
         throw new L2VpnClientSessionLocalAddressException(sessionLocalAddress,
               autonomousEdgeId.toString());
      }
   }

   /**
    * Checks that each endpoint is a well-formed IPv4 address by appending "/24" and letting
    * SubnetUtils parse it as CIDR notation; its IllegalArgumentException is turned into
    * InvalidIpAddress naming the bad value.
    */
   protected static void validateAddresses(String localEndpointIP, String remoteEndpointIP) {
      try {
         @SuppressWarnings("unused")
         SubnetUtils dummy = new SubnetUtils(localEndpointIP + "/24");
      } catch (IllegalArgumentException e) {
         throw new InvalidIpAddress(localEndpointIP);
      }

      try {
         @SuppressWarnings("unused")
         SubnetUtils dummy = new SubnetUtils(remoteEndpointIP + "/24");
      } catch (IllegalArgumentException e) {
         throw new InvalidIpAddress(remoteEndpointIP);
      }
   }

   /**
    * Computes port specs as set differences between the session's current VLANs and the requested
    * ones. Example: current {10, 20} and map {20 to 5, 30 to 7} detach 10, attach 30 with tunnel
    * 7, and leave 20 untouched, so its tunnel id is not changed even if the map holds a different
    * one.
    */
   protected static List<LogicalRouterPort> resolveSessionPortSpecs(
         List<LogicalRouterPort> edgeVpnPorts, String clientSessionId,
         LinkedHashMap<Integer, Integer> vlanIdToTunnelIdMap) {

      // find session ports
      List<LogicalRouterPort> currentSessionPorts =
            filterSessionPorts(clientSessionId, edgeVpnPorts);

      // list of configured session vlan ids
      Set<Integer> currentSessionVlanIds = new LinkedHashSet<>(
            currentSessionPorts.stream().map(p -> p.vlanId).collect(Collectors.toList()));

      // list of session vlan ids coming from the update spec
      Set<Integer> newSessionVlanIds = vlanIdToTunnelIdMap.keySet();

      // detach ported with session vlan ids that are not used by the session anymore
      Set<Integer> vlanIdsToDetachFromSession = new LinkedHashSet<>(currentSessionVlanIds);
      // VLANs present in both sets are left out of both lists, so ports already attached are not
      // rewritten.
      vlanIdsToDetachFromSession.removeAll(newSessionVlanIds);

      // attach session to ports with vlan ids in the update spec that are not yet attach
      Set<Integer> vlanIdsToAttachToSession = new LinkedHashSet<>(newSessionVlanIds);
      vlanIdsToAttachToSession.removeAll(currentSessionVlanIds);

      // Collectors.toMap throws IllegalStateException if two VPN ports share a VLAN id.
      Map<Integer, LogicalRouterPort> vlanIdToVpnPort =
            edgeVpnPorts.stream().collect(Collectors.toMap(p -> p.vlanId, p -> p));

      List<LogicalRouterPort> portsSpecs = new ArrayList<>();

      // port update specs to detach session from port
      List<LogicalRouterPort> portsToDetach =
            vlanIdsToDetachFromSession.stream().filter(vlanId -> vlanIdToVpnPort.containsKey(vlanId))
                  .map(vlanId -> toSessionPortDetachSpec(vlanIdToVpnPort.get(vlanId),
                        clientSessionId))
                  .collect(Collectors.toList());
      log.debug("Ports to detach from session {} {}", clientSessionId, portsToDetach);
      portsSpecs.addAll(portsToDetach);

      // port update specs to attach session to port
      List<LogicalRouterPort> portsToAttach =
            vlanIdsToAttachToSession.stream().filter(vlanId -> vlanIdToVpnPort.containsKey(vlanId))
                  .map(vlanId -> toSessionPortAttachSpec(vlanIdToVpnPort.get(vlanId),
                        clientSessionId, vlanIdToTunnelIdMap.get(vlanId).intValue()))
                  .collect(Collectors.toList());
      log.debug("Ports to attach to session {} {}", clientSessionId, portsToAttach);
      portsSpecs.addAll(portsToAttach);

      // port create specs for vlan ids without an existing vpn port
      List<LogicalRouterPort> portsToCreateAndAttach =
            vlanIdsToAttachToSession.stream().filter(vlanId -> !vlanIdToVpnPort.containsKey(vlanId))
                  .map(vlanId -> toSessionPortCreateSpec(vlanId, clientSessionId,
                        vlanIdToTunnelIdMap.get(vlanId).intValue()))
                  .collect(Collectors.toList());
      log.debug("Ports to create for session {} {}", clientSessionId, portsToCreateAndAttach);
      portsSpecs.addAll(portsToCreateAndAttach);

      return portsSpecs;
   }

   /**
    * Takes the session's first transport tunnel for the addresses and throws if the session has
    * none; the status is mapped by enum name and throws if the edge reports a name
    * ClientSessionStatus lacks.
    */
   protected static ClientSession toClientSession(L2VPNSession edgeSession,
         L2VPNSessionStatistics edgeSessionStatistics, List<LogicalRouterPort> edgeVpnPorts,
         List<VcInventoryNetwork> edgeAvailableStretchNetworks, ServerSessionId serverSessionId,
         L2VpnSession serverSession, boolean serverSessionNotFound) {
      TransportTunnel tunnel = edgeSession.transportTunnels.get(0);
      return new ClientSession(edgeSession.id, edgeSession.displayName, tunnel.localAddress,
            tunnel.peerAddress, serverSessionId, toServerSession(serverSession), serverSessionNotFound,
            getStretchedNetworks(edgeSession.id, edgeVpnPorts, edgeAvailableStretchNetworks,
                  serverSession),
            ClientSessionStatus.valueOf(edgeSessionStatistics.sessionStatus.name()));
   }

   /**
    * A null server session, as from a failed lookup, stays null instead of being wrapped.
    */
   protected static ServerSession toServerSession(L2VpnSession serverSession) {
      if (serverSession == null) {
         return null;
      }
      return new ServerSession(serverSession.id, serverSession.name, serverSession.edgeGateway.orgId,
            serverSession.edgeGateway.orgName, serverSession.edgeGateway.vdcId,
            serverSession.edgeGateway.vdcName, serverSession.edgeGateway.id,
            serverSession.edgeGateway.name);
   }

   /**
    * Produces one StretchedNetwork per L2 extension of this session on its ports; a port shared
    * with other sessions contributes only the extensions naming this session.
    */
   protected static List<StretchedNetwork> getStretchedNetworks(String clientSessionId,
         List<LogicalRouterPort> edgeVpnPorts, List<VcInventoryNetwork> edgeAvailableStretchNetworks,
         L2VpnSession serverSession) {
      // filter ports with configured edge sessions
      List<LogicalRouterPort> sessionPorts = filterSessionPorts(clientSessionId, edgeVpnPorts);

      // Narrowing the extensions first keeps other sessions' tunnel ids out of the result.
      sessionPorts = sessionPorts.stream()
            .map(p -> p.withL2Extensions(p.l2Extensions.stream()
                  .filter((e) -> e.l2vpnSessionId.equals(clientSessionId))
                  .collect(Collectors.toList())))
            .collect(Collectors.toList());

      if (sessionPorts.isEmpty()) {
         return Collections.emptyList();
      }
      // With no server session every tunnel still appears, but with null server network id and
      // name.
      List<L2VpnStretchedNetwork> serverStretchedNetworks =
            serverSession != null ? serverSession.stretchedNetworks : Collections.emptyList();

      return sessionPorts.stream()
            .map(p -> toStretchedNetworks(p, edgeAvailableStretchNetworks, serverStretchedNetworks))
            .flatMap(Collection::stream).collect(Collectors.toList());
   }

   /**
    * Keeps ports with at least one extension naming the session; ports with null extensions are
    * excluded rather than causing a failure.
    */
   protected static List<LogicalRouterPort> filterSessionPorts(String clientSessionId,
         List<LogicalRouterPort> edgeVpnPorts) {
      return edgeVpnPorts.stream()
            .filter((p) -> p.l2Extensions != null && p.l2Extensions.stream()
                  .anyMatch((e) -> e.l2vpnSessionId.equals(clientSessionId)))
            .collect(Collectors.toList());
   }

   /**
    * All extensions on the port share the same client network, since the client side is fixed by
    * the port's VLAN.
    */
   protected static List<StretchedNetwork> toStretchedNetworks(LogicalRouterPort sessionPort,
         List<VcInventoryNetwork> edgeAvailableStretchNetworks,
         List<L2VpnStretchedNetwork> serverStretchedNetworks) {
      ClientNetwork clientNetwork = toClientNetwork(sessionPort, edgeAvailableStretchNetworks);
      return sessionPort.l2Extensions.stream()
            .map(extension -> toServerNetwork(extension, serverStretchedNetworks))
            .map(serverNetwork -> new StretchedNetwork(clientNetwork, serverNetwork))
            .collect(Collectors.toList());
   }

   /**
    * Matches the port's VLAN to the first available VLAN port group; with no match, or when the
    * network list could not be read, id and name are null while the VLAN id is kept.
    */
   protected static ClientNetwork toClientNetwork(LogicalRouterPort sessionPort,
         List<VcInventoryNetwork> edgeAvailableStretchNetworks) {
      VcInventoryNetwork clientStretchNetwork =
            edgeAvailableStretchNetworks.stream()
                  .filter(n -> n.config instanceof VcInventoryNetworkConfig.VdsVlanPortgroupConfig)
                  .filter(n -> ((VcInventoryNetworkConfig.VdsVlanPortgroupConfig) n.config).vlanId == sessionPort.vlanId)
                  .findFirst().orElse(null);
      return new ClientNetwork(sessionPort.vlanId,
            clientStretchNetwork != null ? clientStretchNetwork.id : null,
            clientStretchNetwork != null ? clientStretchNetwork.name : null);
   }

   /**
    * Matches the extension's tunnel id to the server session's stretched networks; without a match
    * only the tunnel id is filled in.
    */
   protected static ServerNetwork toServerNetwork(L2Extension edgeL2Extension,
         List<L2VpnStretchedNetwork> serverStretchedNetworks) {
      L2VpnStretchedNetwork serverStretchedNetwork = serverStretchedNetworks.stream()
            .filter(n -> n.tunnelId == edgeL2Extension.tunnelId).findFirst().orElse(null);
      return new ServerNetwork(edgeL2Extension.tunnelId,
            serverStretchedNetwork != null ? serverStretchedNetwork.orgVdcNetworkId : null,
            serverStretchedNetwork != null ? serverStretchedNetwork.orgVdcNetworkName : null);
   }

   /**
    * Resolves every spec entry into a VLAN-to-tunnel pair and rejects duplicates; the linked map
    * keeps spec order. Two specs naming different port groups on the same VLAN pass the client
    * network check but fail the VLAN check.
    */
   protected static LinkedHashMap<Integer, Integer> validateAndResolveNetworksSpecs(
         List<StretchedNetwork> stretchedNetworksSpecs,
         List<VcInventoryNetwork> edgeAvailableStretchNetworks,
         List<L2VpnStretchedNetwork> serverStretchedNetworks) {
      LinkedHashMap<Integer, Integer> vlanIdToTunnelIdMap = new LinkedHashMap<>();
      LinkedHashMap<String, ClientNetwork> idToClientNetwork = new LinkedHashMap<>();
      for (StretchedNetwork stretchedNetworkSpec : stretchedNetworksSpecs) {

         ClientNetwork clientNetwork = validateAndResolveClientNetwork(
               stretchedNetworkSpec.clientNetwork, edgeAvailableStretchNetworks);
         int vlanId = clientNetwork.vlanId;
         // The duplicate check on client network id runs before the server network is resolved, so
         // a duplicated client network fails even when its server side is invalid.
         if (idToClientNetwork.put(clientNetwork.moId, clientNetwork) != null) {
            throw new L2VpnDuplicateClientNetworkException(clientNetwork.name);
         }

         ServerNetwork serverNetwork =
               validateAndResolveServerNetwork(stretchedNetworkSpec.serverNetwork, serverStretchedNetworks);
         int tunnelId = serverNetwork.tunnelId;
         if (vlanIdToTunnelIdMap.containsKey(vlanId)) {
            throw new L2VpnDuplicateVlanIdException(Integer.toString(vlanId));
         }

         // Each VLAN maps to one tunnel; uniqueness of tunnel ids is not checked here.
         vlanIdToTunnelIdMap.put(vlanId, tunnelId);
      }
      return vlanIdToTunnelIdMap;
   }


   /**
    * Accepts a client network given by id, by VLAN id, or by both; only VLAN port groups from the
    * available list qualify, and the result always carries the resolved VLAN id, id and name.
    */
   protected static ClientNetwork validateAndResolveClientNetwork(ClientNetwork clientNetworkSpec,
         List<VcInventoryNetwork> edgeAvailableStretchNetworks) {
      // At least one identifier is required; the exception is built with the id, which is null
      // here.
      if (clientNetworkSpec.vlanId == null && clientNetworkSpec.moId == null) {
         throw new L2VpnInvalidClientNetworkException(clientNetworkSpec.moId);
      }
      if (clientNetworkSpec.moId != null) {
         String id = clientNetworkSpec.moId;
         VcInventoryNetwork network = edgeAvailableStretchNetworks.stream()
               .filter(n -> n.config instanceof VcInventoryNetworkConfig.VdsVlanPortgroupConfig)
               .filter(n -> n.id.equals(id)).findFirst()
               .orElseThrow(() -> new L2VpnInvalidClientNetworkException(id));
         int vlanId = ((VcInventoryNetworkConfig.VdsVlanPortgroupConfig) network.config).vlanId;
         // When both identifiers are given they must agree; a VLAN id that differs from the port
         // group's VLAN is rejected.
         if (clientNetworkSpec.vlanId != null && clientNetworkSpec.vlanId.intValue() != vlanId) {
            throw new L2VpnInvalidVlanIdException(Integer.toString(clientNetworkSpec.vlanId));
         }

         return new ClientNetwork(vlanId, network.id, network.name);

      } else {
         // Resolving by VLAN alone must be unambiguous: zero matches or two or more port groups on
         // the same VLAN both throw the invalid VLAN exception.
         int vlanId = clientNetworkSpec.vlanId;
         List<VcInventoryNetwork> networks = edgeAvailableStretchNetworks.stream()
               .filter(n -> n.config instanceof VcInventoryNetworkConfig.VdsVlanPortgroupConfig)
               .filter(n -> ((VcInventoryNetworkConfig.VdsVlanPortgroupConfig) n.config).vlanId == vlanId)
               .collect(Collectors.toList());
         if (networks.isEmpty()) {
            throw new L2VpnInvalidVlanIdException(Integer.toString(vlanId));
         }
         VcInventoryNetwork network = networks.get(0);
         if (networks.size() > 1) {
            throw new L2VpnInvalidVlanIdException(Integer.toString(vlanId));
         }

         return new ClientNetwork(vlanId, network.id, network.name);
      }
   }

   /**
    * Accepts a server network given by network id, by tunnel id, or both, and resolves it against
    * the server session's stretched networks; both missing, no match, or a conflicting tunnel id
    * throw.
    */
   protected static ServerNetwork validateAndResolveServerNetwork(ServerNetwork serverNetworkSpec,
         List<L2VpnStretchedNetwork> serverStretchedNetworks) {
      if (serverNetworkSpec.tunnelId == null && serverNetworkSpec.id == null) {
         throw new L2VpnInvalidServerNetworkException(serverNetworkSpec.id);
      }
      if (serverNetworkSpec.id != null) {
         String orgVdcNetworkId = serverNetworkSpec.id;
         L2VpnStretchedNetwork network = serverStretchedNetworks.stream()
               .filter(n -> n.orgVdcNetworkId.equals(orgVdcNetworkId))
               .findFirst()
               .orElseThrow(() -> new L2VpnInvalidServerNetworkException(orgVdcNetworkId));
         int tunnelId = network.tunnelId;
         // The spec tunnel id is unboxed for the comparison, so equal values match regardless of
         // Integer caching.
         if (serverNetworkSpec.tunnelId != null && serverNetworkSpec.tunnelId != tunnelId) {
            throw new L2VpnInvalidTunnelIdException(Integer.toString(serverNetworkSpec.tunnelId));
         }

         return new ServerNetwork(tunnelId, network.orgVdcNetworkId,
               network.orgVdcNetworkName);
      } else {
         // By tunnel id alone the first matching server network wins.
         int tunnelId = serverNetworkSpec.tunnelId;
         L2VpnStretchedNetwork network =
               serverStretchedNetworks.stream().filter(n -> n.tunnelId == tunnelId).findFirst()
                     .orElse(null);
         if (network == null) {
            throw new L2VpnInvalidTunnelIdException(Integer.toString(tunnelId));
         }

         return new ServerNetwork(tunnelId, network.orgVdcNetworkId,
               network.orgVdcNetworkName);
      }
   }

   /**
    * Enforces that the server pairing is set once: an unpaired session requires a server session
    * id in the spec, a paired one forbids it. The returned id comes from the spec only in the
    * unpaired case.
    */
   protected static ServerSessionId validateAndResolveServerSessionId(
         ClientSession clientSession, ClientSessionUpdateSpec updateSpec) {

      if (clientSession.serverSession == null) {
         if (updateSpec.serverSessionId==null) {
            throw new L2VpnServerSessionNotProvidedException();
         }
      } else {
         if (updateSpec.serverSessionId!=null) {
            throw new BadUserInput("serverSessionId", updateSpec.serverSessionId.sessionId);
         }
      }

      ServerSessionId serverSessionId = null;
      if (clientSession.serverSession == null) {
         serverSessionId = updateSpec.serverSessionId;
      } else {
         serverSessionId = new ServerSessionId(clientSession.serverSession.edgeGatewayId,
               clientSession.serverSession.sessionId);
      }
      return serverSessionId;
   }

   /**
    * The session description stores the server edge gateway id and session id so the pairing can
    * be decoded on later reads; the tunnel is named after the session and carries the server
    * session's peer code.
    */
   protected static L2VPNSession toEdgeSessionCreateSpec(ClientSessionCreateSpec createSpec,
         L2VpnSession serverSession) {
      String description = encodeServerSessionId(serverSession.edgeGateway.id, serverSession.id);

      return new L2VPNSession(null, description, createSpec.name, true,
            Arrays.asList(new TransportTunnel(null, createSpec.name, createSpec.localAddress,
                  createSpec.remoteAddress, serverSession.peerCode)),
            null, null, null);
   }

   /**
    * Same shape as the create spec but carries the existing session id, and rewrites the
    * description from the resolved server session.
    */
   protected static L2VPNSession toEdgeSessionUpdateSpec(String clientSessionId,
         ClientSessionUpdateSpec updateSpec, L2VpnSession serverSession) {
      String description = encodeServerSessionId(serverSession.edgeGateway.id, serverSession.id);

      return new L2VPNSession(clientSessionId, description, updateSpec.name, true,
            Arrays.asList(new TransportTunnel(null, updateSpec.name, updateSpec.localAddress,
                  updateSpec.remoteAddress, serverSession.peerCode)),
            null, null, null);
   }

   /**
    * Creates a port on the VPN exit interface for the VLAN, carrying a single extension for the
    * session and tunnel; the null second argument leaves that extension field unset.
    */
   protected static LogicalRouterPort toSessionPortCreateSpec(int vlanId, String clientSessionId,
         int tunnelId) {
      return new LogicalRouterPort().withDescription("Managed by VCDA")
            .withExitInterface(AutonomousEdgeNetworkService.VPN_EXIT_INTERFACE).withVlanId(vlanId)
            .withL2Extensions(
                  Collections.singletonList(new L2Extension(clientSessionId, null, tunnelId)));
   }

   /**
    * Keeps the port's existing extensions, including other sessions', and appends one for this
    * session.
    */
   protected static LogicalRouterPort toSessionPortAttachSpec(LogicalRouterPort vpnRouterPort,
         String clientSessionId, int tunnelId) {
      ArrayList<L2Extension> l2Extensions = new ArrayList<>();
      if (vpnRouterPort.l2Extensions != null) {
         l2Extensions.addAll(vpnRouterPort.l2Extensions);
      }
      l2Extensions.add(new L2Extension(clientSessionId, null, tunnelId));
      return vpnRouterPort.withDescription("Managed by VCDA").withL2Extensions(l2Extensions);
   }

   /**
    * Removes only this session's extensions; an empty result is set to null.
    */
   protected static LogicalRouterPort toSessionPortDetachSpec(LogicalRouterPort vpnRouterPort,
         String clientSessionId) {
      List<L2Extension> l2Extensions = new ArrayList<>();
      if (vpnRouterPort.l2Extensions != null) {
         l2Extensions.addAll(vpnRouterPort.l2Extensions);
      }
      l2Extensions = l2Extensions.stream()
            .filter(l2 -> !l2.l2vpnSessionId.equals(clientSessionId)).collect(Collectors.toList());
      if (l2Extensions.isEmpty()) {
         // A null extension list marks the port as unused, which bulkEdgeDeleteUnusedPorts checks
         // for deletion.
         l2Extensions = null;
      }
      return vpnRouterPort.withDescription("Managed by VCDA").withL2Extensions(l2Extensions);
   }

   /**
    * Translates edge HTTP errors: a 404 becomes a not-found exception naming the session and edge,
    * any other unexpected status a generic server error carrying the reason.
    */
   protected static L2VPNSession getEdgeSession(AutonomousEdgeClient edgeClient,
         UUID autonomousEdgeId, String clientSessionId) {
      try {
         return edgeClient.l2VpnSession(clientSessionId);
      } catch (AbstractUnexpectedResponseStatusError e) {
         if (e.code == 404) {
            throw new L2VpnClientSessionNotFoundException(clientSessionId,
                  autonomousEdgeId.toString());
         } else {
            throw new GenericServerException(e.reason);
         }
      }
   }

   /**
    * Only router ports on the VPN exit interface are treated as VPN ports; other port types and
    * interfaces are ignored by every reconciliation step.
    */
   protected static List<LogicalRouterPort> getEdgeVpnPorts(AutonomousEdgeClient edgeClient) {
      return edgeClient.logicalPorts().results.stream()
            .filter(p -> p instanceof LogicalRouterPort).map(p -> (LogicalRouterPort) p)
            .filter(p -> p.exitInterface == AutonomousEdgeNetworkService.VPN_EXIT_INTERFACE).collect(Collectors.toList());
   }

   /**
    * Creates ports one by one; a failed create is logged and left out of the result, with no
    * rollback of ports already created.
    */
   protected static List<LogicalRouterPort> bulkEdgeCreatePorts(AutonomousEdgeClient edgeClient,
         List<LogicalRouterPort> createSpecs) {
      return createSpecs.stream().map(p -> {
         try {
            return (LogicalRouterPort) edgeClient.createLogicalPort(p);
         } catch (Exception e) {
            log.warn("Unable to create port {}", p, e);
            return null;
         }
      }).filter(p -> p != null).collect(Collectors.toList());
   }

   /**
    * Updates ports one by one; failures are logged and dropped, so the result can be shorter than
    * the specs and the caller's deletion and return lists follow it.
    */
   protected static List<LogicalRouterPort> bulkEdgeUpdatePorts(AutonomousEdgeClient edgeClient,
         List<LogicalRouterPort> updateSpecs) {
      return updateSpecs.stream().map(p -> {
         try {
            return (LogicalRouterPort) edgeClient.updateLogicalPort(p);
         } catch (Exception e) {
            log.warn("Unable to update port {}", p, e);
            return null;
         }
      }).filter(p -> p != null).collect(Collectors.toList());
   }

   /**
    * Deletes any given port whose extensions are null or empty; each delete failure is logged and
    * the remaining ports are still processed.
    */
   protected static void bulkEdgeDeleteUnusedPorts(AutonomousEdgeClient edgeClient,
         List<LogicalRouterPort> deleteSpecs) {
      deleteSpecs.stream().filter(p -> p.l2Extensions == null || p.l2Extensions.isEmpty())
            .forEach(p -> {
               try {
                  edgeClient.deleteLogicalPort(p.id);
               } catch (Exception e) {
                  log.warn("Unable to delete port {}", p, e);
               }
            });
   }

   /**
    * Parses the "edgeGatewayId:sessionId" description into a ServerSessionId, returning null with
    * a warning instead of throwing. Example: "<uuid>:s1" gives edge gateway "<uuid>" and session
    * "s1"; "a:b:c" has three segments and a non-UUID first part fails the parse, both giving null.
    */
   protected static ServerSessionId decodeServerSessionId(String clientSessionId, String serverSessionIdStr) {
      if (serverSessionIdStr==null || serverSessionIdStr.isEmpty()) {
         log.warn("Missing server session id information for client session {}", clientSessionId);
         return null;
      }

      // split drops trailing empty strings, so a description ending in ":" has one segment and is
      // rejected.
      String[] segments = serverSessionIdStr.split(":");
      if (segments.length != 2) {
         log.warn("Partial server session id information for client session {} {}", clientSessionId, serverSessionIdStr);
         return null;
      }

      try {
         // The parsed UUID is discarded; the call only rejects a first segment that is not
         // UUID-shaped, and the original text is kept.
         UUID.fromString(segments[0]);
      } catch (IllegalArgumentException e) {
         log.warn("Misconfigured server session id information for client session {} {}", clientSessionId, serverSessionIdStr, e);
         return null;
      }

      String edgeGatewayId = segments[0];
      String sessionId = segments[1];

      return new ServerSessionId(edgeGatewayId, sessionId);
   }

   /**
    * Inverse of decodeServerSessionId; a ":" inside either part would make the decode see more
    * than two segments and return null.
    */
   protected static String encodeServerSessionId(String edgeGatewayId, String sessionId) {
      return edgeGatewayId + ":" + sessionId;
   }

}
