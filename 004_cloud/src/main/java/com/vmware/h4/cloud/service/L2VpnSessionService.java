/*
 * Manages L2 VPN sessions, which are tunnels on edge gateways: listing, reading, creating,
 * updating and deleting them, and listing the org VDC networks an edge can stretch. Most entry
 * points load the edge from the local inventory and hand NSXV_BACKED edges to the separate NSX-V
 * session service. Other edges are handled through a JSON vCloud client, acquired per call and
 * closed by try-with-resources. Create and update specs are validated for address syntax, key
 * length, uplink range, network existence and type, and uniqueness before being turned into tunnel
 * payloads. Mutating calls report job progress and return a task URN. A shared concurrent set
 * tracks edges seen with sessions for telemetry.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.exceptions.L2VpnEdgeGatewayTypeNotSupportedException;
import com.vmware.h4.cloud.api.exceptions.L2VpnLocalEndpointIpInUseException;
import com.vmware.h4.cloud.api.exceptions.L2VpnMissingOrgVdcNetworksException;
import com.vmware.h4.cloud.api.exceptions.L2VpnPermissionDeniedException;
import com.vmware.h4.cloud.api.exceptions.L2VpnSessionNotFoundException;
import com.vmware.h4.cloud.api.exceptions.L2VpnStretchNetworkTypeNotSupportedException;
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
import com.vmware.h4.cloud.api.spaf.EdgeGatewayQuery;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.util.NetworkingUtil;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.cloud.vcloud.inventory.VcdSortingUriBuilder;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.exceptions.common.InvalidSubnetException;
import com.vmware.h4.exceptions.common.IpAddressNotInIpRangeException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.spring.security.session.SessionObfuscator;
import com.vmware.va.exceptions.net.InvalidIpAddress;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.json.JsonVcloudClient;
import com.vmware.vcloud.client.json.model.EdgeL2VpnTunnel;
import com.vmware.vcloud.client.json.model.EdgeL2VpnTunnelStatus;
import com.vmware.vcloud.client.json.model.EdgeL2VpnTunnels;
import com.vmware.vcloud.client.json.model.EntityRef;
import com.vmware.vcloud.client.json.model.OrgVdcNetwork;
import com.vmware.vcloud.client.json.model.OrgVdcNetworks;
import com.vmware.vcloud.client.json.model.StretchedNetwork;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Singleton Spring bean whose only mutable state is the telemetry edge set; most helpers are
 * static and depend only on their arguments, plus the client passed in where one is needed.
 */
@Service
public class L2VpnSessionService {
    /**
     * Holds only "name", which matches the default used by buildSort and the single field
     * getComparator works with.
     */
    public static final Set<String> SESSION_SORTING_FIELDS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "name")));

    /**
     * Tunnel id given to a network read from the attachedNetworks list, which carries no tunnel id
     * of its own.
     */
    private static final Integer DEFAULT_TUNNEL_ID = 1;

    /**
     * Every tunnel created or updated here gets exactly this description, and isVcdaOwnedTunnel
     * recognises a tunnel as owned by any description that begins with it.
     */
    static final String VCDA_DESCRIPTION = "[VCDA]";

    // paging defaults, also used when iterating over all networks
    private static final int QUERY_DEFAULT_OFFSET = 0;
    /**
     * With limit 25, a result of 60 items is read as pages at offsets 0, 25 and 50.
     */
    private static final int QUERY_DEFAULT_LIMIT = 25;


    private static final Logger log = LoggerFactory.getLogger(L2VpnSessionService.class);

    @Autowired
    protected VcloudConnector vcloudConnector;

    @Autowired
    protected JsonVcloudConnector jsonVcloudConnector;

    @Autowired
    protected C4SecurityHolder securityHolder;

    @Autowired
    protected VcSiteRepo vcSiteRepo;

    // this is a site specific impl
    @Autowired
    protected LocalVcloudInventoryService vcloudInventoryService;

    /**
     * Receives the calls for NSXV_BACKED edges; createSession has no such branch and rejects those
     * edges through validateEdgeType.
     */
    @Autowired
    protected L2VpnNsxvSessionService nsxvSessionService;

    // edges with l2vpn sessions; an edge is dropped once a listing finds no sessions on it
    private Set<UUID> telemetryEdges = ConcurrentHashMap.newKeySet();

    /**
     * Capability without an edge: both flags true, with no inventory lookup.
     */
    public L2VpnSessionCapability getCapability() {
        return new L2VpnSessionCapability(true, true);
    }

    /**
     * NSXV_BACKED edges get their capability from the NSX-V service; any other type passes
     * validateEdgeType and reports both flags true.
     */
    public L2VpnSessionCapability getCapability(UUID edgeGatewayId) {
        log.info("Reading capabilities for edge '{}'", edgeGatewayId);

        EdgeGateway edgeGateway = vcloudInventoryService.getEdgeGateway(edgeGatewayId);

        if (edgeGateway.gatewayType == EdgeGateway.GatewayType.NSXV_BACKED) {
            return nsxvSessionService.getCapability(edgeGateway);
        }

        validateEdgeType(edgeGateway);

        // they are all available
        return new L2VpnSessionCapability(true, true);
    }

    public QueryResult<NetworkInfo> listAvailableStretchNetworks(UUID edgeGatewayId,
            NetworkQuery networkQuery) {
        log.info("Listing available stretch networks in edge '{}'", edgeGatewayId);

        EdgeGateway edgeGateway = vcloudInventoryService.getEdgeGateway(edgeGatewayId);

        if (edgeGateway.gatewayType == EdgeGateway.GatewayType.NSXV_BACKED) {
            return nsxvSessionService.listAvailableStretchNetworks(edgeGateway, networkQuery);
        }

        validateEdgeType(edgeGateway);

        try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {

            // Reads every matching network of the edge page by page, then cuts the caller's window
            // from that full list, so the reported total is the full count. The query's sorting is
            // sent to the server, so the window follows that order.
            return listStretchNetworks(networkQuery, listAllAvailableStretchNetworks(client,
                    edgeGateway, networkQuery, Optional.empty()));
        }
    }

    /**
     * Sessions of a single edge, already sorted by the server; vcdaOwned true keeps only tunnels
     * carrying the description marker.
     */
    public List<L2VpnSession> listSessions(UUID edgeGatewayId, Optional<List<SortingInfo>> sort,
            Optional<Boolean> vcdaOwned) {
        log.info("Listing sessions in edge '{}'", edgeGatewayId);

        EdgeGateway edgeGateway = vcloudInventoryService.getEdgeGateway(edgeGatewayId);

        if (edgeGateway.gatewayType == EdgeGateway.GatewayType.NSXV_BACKED) {
            return nsxvSessionService.listSessions(edgeGateway, sort, vcdaOwned);
        }

        validateEdgeType(edgeGateway);

        return listSessionsInt(edgeGateway, sort, vcdaOwned);
    }

    /**
     * Collects sessions over every edge of a VDC, paging edges 25 at a time until offset reaches
     * the reported total; for example, total 60 reads offsets 0, 25 and 50. NSXV_BACKED edges are
     * skipped rather than delegated, so their sessions never appear here.
     */
    public List<L2VpnSession> listVdcSessions(UUID vdcId, Optional<List<SortingInfo>> sort,
            Optional<Boolean> vcdaOwned) {
        List<L2VpnSession> sessions = new ArrayList<>();

        int offset = QUERY_DEFAULT_OFFSET;
        int limit = QUERY_DEFAULT_LIMIT;
        QueryResult<EdgeGateway> pagedResult;
        EdgeGatewayQuery query = new EdgeGatewayQuery();
        do {
            query = query.withLimit(limit).withOffset(offset);

            pagedResult = vcloudInventoryService.browseEdgeGateways(vdcId, query);

            // Advances by the items actually returned, so a short last page still ends the loop
            // once offset reaches the total.
            offset += pagedResult.items.size();

            sessions.addAll(pagedResult.items.stream()
                    .filter(e -> e.gatewayType != EdgeGateway.GatewayType.NSXV_BACKED)
                    .map(e -> listSessionsInt(e, sort, vcdaOwned))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList()));

        } while (offset < pagedResult.total);

        // sessions from several edges are merged, so we need to sort once again
        Collections.sort(sessions, getComparator(sort));

        return sessions;
    }

    /**
     * Reads all tunnels of one edge, then makes one status request per kept tunnel and maps each
     * to a session; toSession also records the edge in telemetryEdges.
     */
    private List<L2VpnSession> listSessionsInt(EdgeGateway edgeGateway,
            Optional<List<SortingInfo>> sort, Optional<Boolean> vcdaOwned) {
        try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
            // buildSort falls back to ascending by name when no sort is given.
            EdgeL2VpnTunnels tunnels = client.getL2VpnTunnels(edgeGateway.id, buildSort(sort));
            List<L2VpnSession> sessions = tunnels.values.stream()
                    .filter(t -> filterTunnel(t, vcdaOwned))
                    .map(t -> toSession(t,
                                    client.getL2VpnTunnelStatus(edgeGateway.id, t.id),
                                    edgeGateway))
                    .collect(Collectors.toList());
            log.debug("Found {} l2vpn sessions for edge gateway {}", sessions.size(), edgeGateway.id);

            // when the last session gets deleted, we should start cleaning up info for this edge
            if (sessions.isEmpty()) {
                // edgeGateway.id must be a plain UUID string here, or UUID.fromString throws
                // IllegalArgumentException. An empty list after the vcdaOwned filter also removes
                // the edge, even when unmarked tunnels exist on it.
                telemetryEdges.remove(UUID.fromString(edgeGateway.id));
            }

            return sessions;
        } catch (VcloudException e) {
            // No session id exists for a list call, so a not-found conversion would carry an empty
            // id.
            throw convertL2VpnVcloudException(e, edgeGateway, Optional.empty());
        }
    }

    /**
     * Peer callers go through site and org checks and get a sanitized session; local callers go
     * straight to getSessionInt under their own session.
     */
    public L2VpnSession getSession(UUID edgeGatewayId, String l2VpnSessionId) {
        log.info("Reading session in edge '{}' with id '{}'", edgeGatewayId, l2VpnSessionId);

        if (securityHolder.isPeer()) {
            // GetSession needs to check if the edge is available in the peer
            PeerUserDetails details = securityHolder.getPeerUserDetails();

            // An unknown peer site is refused before any inventory read.
            if (!vcSiteRepo.exists(details.peerSite)) {
                // the peer site must be known locally
                throw new PermissionDeniedException();
            }

            // lookup all edges as system
            try (SystemSession unused = new SystemSession()) {
                // Only the "System" name is compared ignoring case; for any other peer org, the
                // edge's orgName must equal the peer's org exactly.
                if (!"System".equalsIgnoreCase(details.org)) {
                    // peers of the system org skip the org check
                    EdgeGateway edgeGateway = vcloudInventoryService.getEdgeGateway(edgeGatewayId);
                    if (!edgeGateway.orgName.equals(details.org)) {
                        throw new PermissionDeniedException();
                    }
                }

                // Runs inside the SystemSession, so the edge lookup in getSessionInt is also done
                // as system.
                L2VpnSession session = getSessionInt(edgeGatewayId, l2VpnSessionId);
                // sanitize is applied only on the peer path, before the result leaves this method.
                return session.sanitize();
            }
        }

        return getSessionInt(edgeGatewayId, l2VpnSessionId);
    }

    /**
     * Shared by both paths of getSession. It dispatches NSXV_BACKED edges; otherwise it fetches
     * the tunnel and its status in two requests and maps them.
     */
    private L2VpnSession getSessionInt(UUID edgeGatewayId, String l2VpnSessionId) {
        EdgeGateway edgeGateway = vcloudInventoryService.getEdgeGateway(edgeGatewayId);

        if (edgeGateway.gatewayType == EdgeGateway.GatewayType.NSXV_BACKED) {
            return nsxvSessionService.getSession(edgeGateway, l2VpnSessionId);
        }

        validateEdgeType(edgeGateway);

        try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
            EdgeL2VpnTunnel tunnel =
                    client.getL2VpnTunnel(edgeGatewayId.toString(), l2VpnSessionId);
            EdgeL2VpnTunnelStatus status = client.getL2VpnTunnelStatus(edgeGatewayId.toString(),
                    l2VpnSessionId);
            return toSession(tunnel, status, edgeGateway);
        } catch (VcloudException e) {
            // Passing the session id lets a forbidden "not found" reply become
            // L2VpnSessionNotFoundException naming this id.
            throw convertL2VpnVcloudException(e, edgeGateway, Optional.of(l2VpnSessionId));
        }
    }

    /**
     * Plain pass-through to the local inventory, with no type check.
     */
    public EdgeGateway getEdgeGateway(UUID edgeGatewayId) {
        return vcloudInventoryService.getEdgeGateway(edgeGatewayId);
    }

    /**
     * Validates the spec, checks uniqueness against existing tunnels, submits the create and
     * returns the task URN, reporting progress 20, 40, 60 and 80. Only edges that are not
     * NSXV_BACKED are accepted.
     */
    public String createSession(UUID edgeGatewayId, L2VpnSessionCreateSpec createSpec,
            JobExecution<?> jobExecution) {
        log.info("Creating new session in edge '{}' with spec '{}'", edgeGatewayId, createSpec);

        EdgeGateway edgeGateway = vcloudInventoryService.getEdgeGateway(edgeGatewayId);
        validateEdgeType(edgeGateway);

        jobExecution.onProgress(20);

        // Validation acquires its own client for the network check, separate from the one opened
        // below.
        validateCreateSpec(edgeGateway, createSpec);

        jobExecution.onProgress(40);

        // we will need this to check uniqueness of local endpoint IP and tunnel interface
        try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
            EdgeL2VpnTunnels existingTunnels =
                    client.getL2VpnTunnels(edgeGateway.id, buildSort(null));

            // Both checks run against all tunnels of the edge, with no vcdaOwned filtering. For
            // example, an existing tunnel on x.x.x.2/30 blocks a new x.x.x.1/30 because both have
            // network x.x.x.0.
            validateUniqueLocalEndpointIp(createSpec.localEndpointIP, existingTunnels.values);
            validateUniqueTunnelInterface(createSpec.tunnelInterface, existingTunnels.values);

            jobExecution.onProgress(60);

            // The payload marks the tunnel with VCDA_DESCRIPTION and leaves the id and the status
            // fields null.
            String taskId = client.createL2VpnTunnel(edgeGatewayId.toString(), toTunnelCreateSpec(createSpec));

            jobExecution.onProgress(80);

            // id2taskUrn turns the returned task id into the task URN given to the caller.
            return VcdApiUtil.id2taskUrn(taskId);
        } catch (VcloudException e) {
            throw convertL2VpnVcloudException(e, edgeGateway, Optional.empty());
        }
    }

    /**
     * Same flow as createSession, except that NSXV_BACKED edges are delegated. The current tunnel
     * is also read first, so unchanged values skip the uniqueness checks and fields the spec does
     * not carry can be copied.
     */
    public String updateSession(UUID edgeGatewayId, String l2VpnSessionId,
            L2VpnSessionUpdateSpec updateSpec, JobExecution<?> jobExecution) {
        log.info("Updating session in edge '{}', with id '{}' and spec '{}'",
                edgeGatewayId, l2VpnSessionId, updateSpec);

        EdgeGateway edgeGateway = vcloudInventoryService.getEdgeGateway(edgeGatewayId);

        if (edgeGateway.gatewayType == EdgeGateway.GatewayType.NSXV_BACKED) {
            return nsxvSessionService.updateSession(edgeGateway, l2VpnSessionId, updateSpec,
                    jobExecution);
        }

        validateEdgeType(edgeGateway);

        jobExecution.onProgress(20);

        validateUpdateSpec(edgeGateway, updateSpec);

        jobExecution.onProgress(40);
        try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
            // Also acts as the existence check: a lookup failure is converted with the session id
            // before anything is changed.
            EdgeL2VpnTunnel tunnel =
                    client.getL2VpnTunnel(edgeGatewayId.toString(), l2VpnSessionId);

            // we will need this to check uniqueness of local endpoint IP and tunnel ip on update if they have changed
            if (!tunnel.localEndpointIP.equals(updateSpec.localEndpointIP) ||
                    !tunnel.tunnelInterface.equals(updateSpec.tunnelInterface)) {
                // The tunnel list is fetched only when at least one of the two values differs from
                // the current tunnel.
                EdgeL2VpnTunnels existingTunnels =
                        client.getL2VpnTunnels(edgeGateway.id, buildSort(null));
                if (!tunnel.localEndpointIP.equals(updateSpec.localEndpointIP)) {
                    // if local endpoint IP changes, check for uniqueness
                    validateUniqueLocalEndpointIp(updateSpec.localEndpointIP, existingTunnels.values);
                }

                if (!tunnel.tunnelInterface.equals(updateSpec.tunnelInterface)) {
                    // if tunnel interface changes, check for uniqueness
                    validateUniqueTunnelInterface(updateSpec.tunnelInterface, existingTunnels.values.stream()
                            .filter(t -> !t.id.equals(tunnel.id))
                            .collect(Collectors.toList()));
                }
            }

            jobExecution.onProgress(60);

            // toTunnelUpdateSpec keeps the id, enabled, logging, initiation mode and session mode
            // of the current tunnel, and keeps the current key when the spec's key is empty.
            String taskId = client.updateL2VpnTunnel(edgeGatewayId.toString(), l2VpnSessionId,
                    toTunnelUpdateSpec(tunnel, updateSpec));

            jobExecution.onProgress(80);

            return VcdApiUtil.id2taskUrn(taskId);
        } catch (VcloudException e) {
            throw convertL2VpnVcloudException(e, edgeGateway, Optional.of(l2VpnSessionId));
        }
    }

    /**
     * Delegates NSXV_BACKED edges. Otherwise it confirms the tunnel exists, issues the delete and
     * returns its task URN, reporting progress 20, 40 and 60.
     */
    public String deleteSession(UUID edgeGatewayId, String l2VpnSessionId, JobExecution<?> jobExecution) {
        log.info("Deleting session in edge '{}' with id '{}'", edgeGatewayId, l2VpnSessionId);

        EdgeGateway edgeGateway = vcloudInventoryService.getEdgeGateway(edgeGatewayId);

        if (edgeGateway.gatewayType == EdgeGateway.GatewayType.NSXV_BACKED) {
            return nsxvSessionService.deleteSession(edgeGateway, l2VpnSessionId, jobExecution);
        }

        validateEdgeType(edgeGateway);

        jobExecution.onProgress(20);

        // check first that the tunnel exists
        try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
            // The result is discarded: the call makes a missing or forbidden tunnel fail, through
            // the same conversion, before any delete is sent.
            client.getL2VpnTunnel(edgeGatewayId.toString(), l2VpnSessionId);

            jobExecution.onProgress(40);

            String taskId = client.deleteL2VpnTunnel(edgeGatewayId.toString(), l2VpnSessionId);

            jobExecution.onProgress(60);

            return VcdApiUtil.id2taskUrn(taskId);
        } catch (VcloudException e) {
            throw convertL2VpnVcloudException(e, edgeGateway, Optional.of(l2VpnSessionId));
        }
    }

    /**
     * Checks run from local to remote: address syntax and key length first, then the uplink range,
     * and last the paged network lookup that needs a client. The first failure throws.
     */
    void validateCreateSpec(EdgeGateway edgeGateway, L2VpnSessionCreateSpec createSpec) {
        validateAddresses(createSpec.localEndpointIP, createSpec.remoteEndpointIP,
                createSpec.tunnelInterface);

        // the preSharedKey is required and must have at least 8 characters
        if (StringUtils.isEmpty(createSpec.preSharedKey) || createSpec.preSharedKey.length() < 8) {
            throw new BadUserInput("preSharedKey",
                    SessionObfuscator.obfuscate(createSpec.preSharedKey));
        }

        // validates if local endpoint ip is in the range of edge gateway
        validateIpIsInEdgeGatewayRange(edgeGateway, createSpec.localEndpointIP);

        try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
            // Null or empty orgVdcNetworkIds pass without any request.
            validateOrgVdcNetworksAreSupportedAndExist(client, edgeGateway, createSpec.orgVdcNetworkIds);
        }
    }

    /**
     * Same checks as validateCreateSpec except for the key rule.
     */
    void validateUpdateSpec(EdgeGateway edgeGateway, L2VpnSessionUpdateSpec updateSpec) {
        validateAddresses(updateSpec.localEndpointIP, updateSpec.remoteEndpointIP,
                updateSpec.tunnelInterface);

        // an empty preSharedKey keeps the current one, otherwise it must have at least 8 characters
        if (!StringUtils.isEmpty(updateSpec.preSharedKey) &&
                updateSpec.preSharedKey.length() < 8) {
            // A 7-character key fails; a null or empty key passes here and later keeps the current
            // key in toTunnelUpdateSpec.
            throw new BadUserInput("preSharedKey",
                    SessionObfuscator.obfuscate(updateSpec.preSharedKey));
        }

        // validates if local endpoint ip is in the range of edge gateway
        validateIpIsInEdgeGatewayRange(edgeGateway, updateSpec.localEndpointIP);

        // validate existence and type of org networks
        try (JsonVcloudClient client = jsonVcloudConnector.acquire()) {
            validateOrgVdcNetworksAreSupportedAndExist(client, edgeGateway, updateSpec.orgVdcNetworkIds);
        }
    }

    /**
     * Builds the API model from a tunnel and its status. stretchedNetworks wins when both lists
     * are present, and with neither the session gets an empty list. The session mode is mapped by
     * enum constant name, so both enums must share names or valueOf throws
     * IllegalArgumentException.
     */
    private L2VpnSession toSession(EdgeL2VpnTunnel tunnel,
            EdgeL2VpnTunnelStatus status,
            EdgeGateway edgeGateway) {
        List<L2VpnStretchedNetwork> c4StretchedNetworks = new ArrayList<>();
        if (tunnel.stretchedNetworks != null) {
            c4StretchedNetworks = toC4StretchedNetworks(tunnel.stretchedNetworks);
        } else if (tunnel.attachedNetworks != null) {
            c4StretchedNetworks = toC4AttachedNetworks(tunnel.attachedNetworks);
        }

        // Any tunnel converted here, including a single getSession read, marks its edge for
        // telemetry; removal happens only in listSessionsInt.
        telemetryEdges.add(UUID.fromString(edgeGateway.id));

        // The owner is the VDC when vdcId is set; otherwise the edge's owner id and name are used.
        return new L2VpnSession(
                VcdApiUtil.urn2id(tunnel.id),
                tunnel.name,
                tunnel.description,
                tunnel.localEndpointIP,
                tunnel.remoteEndpointIP,
                tunnel.tunnelInterface,
                tunnel.preSharedKey,
                c4StretchedNetworks,
                L2VpnSessionMode.valueOf(tunnel.sessionMode.name()),
                tunnel.peerCode,
                toSessionStatus(status),
                new L2VpnSessionEdgeGateway(edgeGateway.id,
                        edgeGateway.name,
                        edgeGateway.orgId,
                        edgeGateway.orgName,
                        edgeGateway.vdcId != null ? edgeGateway.vdcId : edgeGateway.ownerId,
                        edgeGateway.vdcId != null ? edgeGateway.vdcName : edgeGateway.ownerName
                )
        );
    }

    /**
     * Returns a fresh list combining the edges of both services; an edge known to both appears
     * twice, because no duplicates are removed.
     */
    public Collection<UUID> getTelemetryEdges() {
        List<UUID> edgeIds = new ArrayList<>(telemetryEdges);
        edgeIds.addAll(nsxvSessionService.getTelemetryEdges());
        return edgeIds;
    }

    /**
     * Collects all connected networks routed by this edge, reading the server 25 at a time with
     * the query's sort. Edges with a vdcId list that VDC's networks, and others list the owner's
     * group networks. connectionType, when present, keeps only networks whose connection type
     * matches ignoring case.
     */
    static List<OrgVdcNetwork> listAllAvailableStretchNetworks(JsonVcloudClient client,
            EdgeGateway edgeGateway,
            NetworkQuery sortNetworkQuery,
            Optional<String> connectionType) {
        List<OrgVdcNetwork> result = new LinkedList<>();

        int offset = QUERY_DEFAULT_OFFSET;
        int limit = QUERY_DEFAULT_LIMIT;
        OrgVdcNetworks pagedResult;
        do {
            if (edgeGateway.vdcId != null) {
                pagedResult = client.getOrgVdcNetworks(UUID.fromString(edgeGateway.vdcId),
                        offset, limit, VcdSortingUriBuilder.buildSort(sortNetworkQuery));
            } else {
                pagedResult = client.getOrgVdcGroupNetworks(UUID.fromString(edgeGateway.ownerId),
                        offset, limit, VcdSortingUriBuilder.buildSort(sortNetworkQuery));
            }

            // offset is compared with resultTotal, a server count, so it advances by the server's
            // page size rather than by the filtered items kept here; resultTotal 60 reads offsets
            // 0, 25 and 50.
            offset += pagedResult.pageSize;

            // routerRef.id is a URN while edgeGateway.id is a plain id, so urn2id is applied
            // before comparing.
            result.addAll(pagedResult.values.stream()
                    .filter(n -> n.connection != null) // filter networks which are not connected
                    // only networks with owner the current edge gateway
                    .filter(n -> VcdApiUtil.urn2id(n.connection.routerRef.id).equals(edgeGateway.id))
                    .filter(n -> !connectionType.isPresent() ||
                            n.connection.connectionType.equalsIgnoreCase(connectionType.get()))
                    .collect(Collectors.toList()));
        } while (offset < pagedResult.resultTotal);

        return result;
    }

    /**
     * Pages a full list held in memory: total is the full size, and offset and limit default to 0
     * and 25. With 30 networks, offset 20 and limit 25 give subList(20, 30) and total 30, while
     * offset 40 gives subList(30, 30), an empty page. The requested offset and limit are echoed
     * back.
     */
    static QueryResult<NetworkInfo> listStretchNetworks(NetworkQuery networkQuery,
            List<OrgVdcNetwork> orgVdcNetworks) {

        long total = orgVdcNetworks.size();

        int offset = networkQuery.offset.orElse(QUERY_DEFAULT_OFFSET);
        int limit = networkQuery.limit.orElse(QUERY_DEFAULT_LIMIT);

        // do the sub-set logic
        orgVdcNetworks = orgVdcNetworks.subList(
                Math.min(offset, orgVdcNetworks.size()),
                Math.min(orgVdcNetworks.size(), offset + limit));

        List<NetworkInfo> networkInfos = LocalVcloudInventoryService.toNetworkInfos(orgVdcNetworks);

        return new QueryResult<>(networkInfos, total, offset, limit);
    }

    /**
     * A missing or false vcdaOwned keeps every tunnel; true keeps only marked ones.
     */
    static boolean filterTunnel(EdgeL2VpnTunnel tunnel, Optional<Boolean> vcdaOwned) {
        boolean checkVcdaOwned = vcdaOwned.orElse(false);
        return checkVcdaOwned ? isVcdaOwnedTunnel(tunnel) : true;
    }

    /**
     * A null description is never owned; matching is a case-sensitive prefix check on the marker.
     */
    static boolean isVcdaOwnedTunnel(EdgeL2VpnTunnel tunnel) {
        return tunnel.description != null && tunnel.description.startsWith(VCDA_DESCRIPTION);
    }

    /**
     * Throws only for NSXV_BACKED; every other gateway type passes.
     */
    static void validateEdgeType(EdgeGateway edgeGateway) {
        // NSX-V backed edge gateways are not supported here
        if (edgeGateway.gatewayType == EdgeGateway.GatewayType.NSXV_BACKED) {
            throw new L2VpnEdgeGatewayTypeNotSupportedException(edgeGateway.gatewayType.name(), edgeGateway.name);
        }
    }

    /**
     * Converts the attached-network list, which has no tunnel ids. null stays null and empty stays
     * empty. Otherwise only the first network is kept, with DEFAULT_TUNNEL_ID, after a warning
     * when there are more.
     */
    static List<L2VpnStretchedNetwork> toC4AttachedNetworks(List<EntityRef> vcdAttachedNetworks) {
        if (vcdAttachedNetworks == null) {
            return null;
        } else if (vcdAttachedNetworks.isEmpty()) {
            return Collections.emptyList();
        } else if (vcdAttachedNetworks.size() > 1) {
            log.warn("More than one network stretched. " +
                    "Ignoring everything but the first");
        }

        // support only one network for now
        EntityRef attachedNetwork = vcdAttachedNetworks.get(0);

        return Arrays.asList(toC4StretchedNetwork(attachedNetwork, DEFAULT_TUNNEL_ID));
    }

    /**
     * Each stretched network keeps its own tunnel id; null and empty inputs map to null and an
     * empty list.
     */
    static List<L2VpnStretchedNetwork> toC4StretchedNetworks(List<StretchedNetwork> vcdStretchedNetworks) {
        if (vcdStretchedNetworks == null) {
            return null;
        } else if (vcdStretchedNetworks.isEmpty()) {
            return Collections.emptyList();
        }

        return vcdStretchedNetworks.stream()
                .map(n -> toC4StretchedNetwork(n.networkRef, n.tunnelId))
                .collect(Collectors.toList());
    }

    /**
     * The network URN is reduced to a plain id; the name and tunnel id are copied as given.
     */
    static L2VpnStretchedNetwork toC4StretchedNetwork(EntityRef networkRef, Integer tunnelId) {
        return new L2VpnStretchedNetwork(
                VcdApiUtil.urn2id(networkRef.id),
                networkRef.name,
                tunnelId);
    }

    /**
     * Runtime status is mapped by enum constant name, and a missing status becomes UNKNOWN; the
     * failure reason is copied as is.
     */
    static L2VpnSessionStatus toSessionStatus(EdgeL2VpnTunnelStatus status) {
        return new L2VpnSessionStatus(
                status.failureReason,
                status.runtimeStatus != null ?
                        L2VpnSessionStatus.RuntimeStatus.valueOf(status.runtimeStatus.name()) :
                        L2VpnSessionStatus.RuntimeStatus.UNKNOWN
        );
    }

    /**
     * If any uplink uses IP Spaces, the check is skipped entirely. Otherwise the IP must fall
     * within some subnet of some uplink, as judged by NetworkingUtil.validateIpAddressInScope.
     */
    static void validateIpIsInEdgeGatewayRange(EdgeGateway edgeGateway, String localEndpointIP) {
        // check if we are using IP Spaces -> if we are - ignore the uplink edge address validation
        boolean usingIpSpace = edgeGateway.uplinks.stream().filter(u -> u.usingIpSpace).count() > 0;

        if (usingIpSpace) {
            log.info("Edge gateway {} uses IP Spaces. Ignoring uplink address validation", edgeGateway.id);
            return;
        }

        boolean isInRange = edgeGateway.uplinks.stream()
                .flatMap(u -> u.subnets.stream())
                .anyMatch(uplinkSubnet -> NetworkingUtil.validateIpAddressInScope(uplinkSubnet, localEndpointIP));

        if (!isInRange) {
            // -> if we are not using IP Spaces - the range must match
            StringBuilder ipRanges = new StringBuilder();
            // The error lists every range of every uplink subnet as "start - end;", so two ranges
            // read "A - B;C - D;".
            edgeGateway.uplinks.stream()
                    .flatMap(u -> u.subnets.stream())
                    .flatMap(s -> s.ipRanges.stream())
                    .forEach(ip -> ipRanges.append(ip.startAddress).append(" - ").append(ip.endAddress).append(";"));

            throw new IpAddressNotInIpRangeException(localEndpointIP, ipRanges.toString());
        }
    }

    /**
     * Confirms each requested id is a connected network of this edge and not an imported one,
     * working 25 networks at a time. It stops once every id has been seen or the list ends. Each
     * round re-reads the full network list and takes one window of it through listStretchNetworks.
     * For example, ids {a, b} with a on the first page and b on the second empty the set after two
     * rounds; any id left over throws L2VpnMissingOrgVdcNetworksException.
     */
    static void validateOrgVdcNetworksAreSupportedAndExist(JsonVcloudClient client,
            EdgeGateway edgeGateway, List<String> orgVdcNetworkIds) {
        if (orgVdcNetworkIds == null || orgVdcNetworkIds.isEmpty()) {
            return;
        }

        // remove the ids found page by page; whatever is left does not exist
        Set<String> networkIds = new HashSet<>(orgVdcNetworkIds);

        int offset = QUERY_DEFAULT_OFFSET;
        int limit = QUERY_DEFAULT_LIMIT;
        QueryResult<NetworkInfo> pagedResult;
        NetworkQuery query = new NetworkQuery();
        do {
            query = query.withLimit(limit)
                    .withOffset(offset);

            pagedResult = listStretchNetworks(query,
                    listAllAvailableStretchNetworks(client, edgeGateway, query, Optional.empty()));

            offset += pagedResult.items.size();

            // Runs before removal, so a requested imported network on this page is rejected rather
            // than counted as found.
            validateSupportedNetworkTypes(networkIds, pagedResult);

            networkIds.removeAll(pagedResult.items.stream()
                    .map(n -> VcdApiUtil.urn2id(n.id))
                    .collect(Collectors.toList()));
        } while (!networkIds.isEmpty() && offset < pagedResult.total);

        // Leftover ids are joined with commas in HashSet order, which is unspecified.
        if (!networkIds.isEmpty()) {
            throw new L2VpnMissingOrgVdcNetworksException(
                    String.join(",", networkIds), edgeGateway.orgName, edgeGateway.vdcId != null ?
                    edgeGateway.vdcName : edgeGateway.ownerName);
        }
    }

    /**
     * Requested networks with no backing type pass. A requested network backed by
     * IMPORTED_T_LOGICAL_SWITCH fails the whole call, naming every such id found on this page.
     */
    private static void validateSupportedNetworkTypes(Set<String> networkIds,
            QueryResult<NetworkInfo> pagedResult) {
        // collect to set, not to duplicate them
        Set<String> importedNetworkIds = pagedResult.items.stream()
                .filter(n -> networkIds.contains(n.id)) // get matches
                .filter(n -> n.backingNetworkType != null) // skip networks without backing type

                .filter(n -> n.backingNetworkType
                        .equals(NetworkInfo.BackingNetworkType.IMPORTED_T_LOGICAL_SWITCH))
                .map(n -> n.id)
                .collect(Collectors.toSet());

        if (!importedNetworkIds.isEmpty()) {
            throw new L2VpnStretchNetworkTypeNotSupportedException("Imported",
                    String.join(",", importedNetworkIds));
        }
    }

    /**
     * Only syntax is checked. Each endpoint gets "/24" appended so SubnetUtils accepts a bare
     * address, and a null endpoint becomes "null/24", which fails to parse. The tunnel interface
     * must already be in CIDR form.
     */
    static void validateAddresses(String localEndpointIP, String remoteEndpointIP, String tunnelInterface) {
        // we need to check if some IP addresses are valid
        try {
            // the local endpoint IP and remote endpoint IP are plain IP addresses,
            // so any prefix length makes SubnetUtils parse them
            new SubnetUtils(localEndpointIP + "/24");
        } catch (IllegalArgumentException e) {
            // The conversion keeps the caller-facing error specific to the endpoint that failed.
            throw new InvalidIpAddress(localEndpointIP);
        }

        try {
            new SubnetUtils(remoteEndpointIP + "/24");
        } catch (IllegalArgumentException e) {
            throw new InvalidIpAddress(remoteEndpointIP);
        }

        try {
            // the tunnel interface is given in CIDR notation
            new SubnetUtils(tunnelInterface);
        } catch (IllegalArgumentException e) {
            // A bare address without a prefix length fails here, because no suffix is added for
            // the interface.
            throw new InvalidSubnetException(tunnelInterface);
        }
    }

    /**
     * Exact string match against every given tunnel; the first match throws, naming that tunnel.
     */
    static void validateUniqueLocalEndpointIp(String localEndpointIp, List<EdgeL2VpnTunnel> existingTunnels) {
        existingTunnels.stream()
                .filter(t -> t.localEndpointIP.equals(localEndpointIp))
                .findFirst()
                .ifPresent(t -> {
                    throw new L2VpnLocalEndpointIpInUseException(localEndpointIp, t.name);
                });
    }

    /**
     * Compares network addresses, not strings, so x.x.x.1/30 and x.x.x.2/30 conflict (both network
     * x.x.x.0) while x.x.x.5/30 does not (network x.x.x.4). Prefix lengths are not compared
     * themselves, only the network address each one yields.
     */
    static void validateUniqueTunnelInterface(String tunnelInterface,
            List<EdgeL2VpnTunnel> existingTunnels) {
        // make sure that the tunnel subnet (determined from tunnel interface IP)
        // is not same as the subnet of any other tunnel interface

        String tunnelNetwork = new SubnetUtils(tunnelInterface).getInfo().getNetworkAddress();
        existingTunnels.stream()
                .filter(t -> new SubnetUtils(t.tunnelInterface).getInfo().getNetworkAddress()
                        .equals(tunnelNetwork))
                .findFirst()
                .ifPresent(t -> {
                    throw new L2VpnTunnelInterfaceInUseException(tunnelInterface, t.name);
                });
    }

    /**
     * orgVdcNetworkIds null gives null stretchedNetworks, and empty gives an empty list. The
     * session mode is mapped by enum constant name, the description is always the marker, and the
     * id and other optional fields stay null.
     */
    static EdgeL2VpnTunnel toTunnelCreateSpec(L2VpnSessionCreateSpec createSpec) {
        List<StretchedNetwork> stretchedNetworks = toVcdStretchedNetworks(createSpec.orgVdcNetworkIds);

        return new EdgeL2VpnTunnel(null,
                createSpec.name, VCDA_DESCRIPTION, createSpec.localEndpointIP, createSpec.remoteEndpointIP,
                createSpec.tunnelInterface, createSpec.preSharedKey, null, null, null, null,
                EdgeL2VpnTunnel.SessionMode.valueOf(createSpec.sessionMode.name()),
                null, null, stretchedNetworks);
    }

    /**
     * Starts from the spec but copies the id, enabled, logging, connector initiation mode and
     * session mode from the current tunnel, so the spec cannot change the session mode here. The
     * description is reset to the marker.
     */
    static EdgeL2VpnTunnel toTunnelUpdateSpec(EdgeL2VpnTunnel currentTunnel, L2VpnSessionUpdateSpec updateSpec) {
        List<StretchedNetwork> stretchedNetworks = toVcdStretchedNetworks(updateSpec.orgVdcNetworkIds);

        return new EdgeL2VpnTunnel(currentTunnel.id,
                updateSpec.name, VCDA_DESCRIPTION,
                updateSpec.localEndpointIP, updateSpec.remoteEndpointIP,
                updateSpec.tunnelInterface,
                !StringUtils.isEmpty(updateSpec.preSharedKey) ?
                        updateSpec.preSharedKey
                        : currentTunnel.preSharedKey,
                null,
                currentTunnel.enabled, currentTunnel.logging,
                currentTunnel.connectorInitiationMode, currentTunnel.sessionMode,
                null,
                null,
                stretchedNetworks);
    }

    /**
     * Each id becomes a network URN reference with no name and no tunnel id.
     */
    static List<StretchedNetwork> toVcdStretchedNetworks(List<String> orgVdcNetworkIds) {
        if (orgVdcNetworkIds == null) {
            return null;
        } else if (orgVdcNetworkIds.isEmpty()) {
            return Collections.emptyList();
        }

        return orgVdcNetworkIds.stream()
                .map(id -> new StretchedNetwork(new EntityRef(VcdApiUtil.id2networkUrn(id), null), null))
                .collect(Collectors.toList());
    }

    /**
     * Accepts a null Optional, as createSession and updateSession pass null. Otherwise each
     * SortingInfo becomes one pair, with no check of the field against SESSION_SORTING_FIELDS.
     */
    static List<NameValuePair> buildSort(Optional<List<SortingInfo>> sort) {
        // default to ascending by name
        if (sort == null || !sort.isPresent() || sort.get().isEmpty()) {
            return Collections.singletonList(VcdSortingUriBuilder.buildSortPair(SortingInfo.Direction.ASC, "name"));
        }

        return sort.get().stream()
                .map(sortingInfo -> VcdSortingUriBuilder.
                        buildSortPair(sortingInfo.direction, sortingInfo.field))
                .collect(Collectors.toList());
    }

    /**
     * Rebuilds the sort pairs, uses only the first and compares names; the asserts take effect
     * only when assertions are enabled. With no sort the pair is named "sortAsc", giving direction
     * 1; any other pair name multiplies each comparison by -1.
     */
    static Comparator<L2VpnSession> getComparator(Optional<List<SortingInfo>> sort) {
        List<NameValuePair> sortPairs = buildSort(sort);
        // we support only one
        assert sortPairs.size() == 1;

        NameValuePair sortPair = sortPairs.get(0);
        assert sortPair.getValue().equals("name");

        // 1 asc, -1 desc
        int direction = sortPair.getName().equals("sortAsc") ? 1 : -1;

        return (s1, s2) ->
                s1.name.compareTo(s2.name) * direction;
    }

    /**
     * Returns rather than throws, so callers write throw around it. Only a 403 is mapped: a
     * tunnel-not-found message becomes L2VpnSessionNotFoundException, and otherwise the
     * ACCESS_TO_RESOURCE_IS_FORBIDDEN minor code becomes L2VpnPermissionDeniedException for the
     * edge's org. Any other error, including other 403 replies, is returned unchanged.
     */
    static RuntimeException convertL2VpnVcloudException(VcloudException e, EdgeGateway edgeGateway, Optional<String> l2VpnSessionId) {
        if (e.httpResponseCode == 403) {
            // show the real error in the logs for later review if needed
            log.warn("Received L2 VPN VCD forbidden error", e);

            if (e.error != null && e.error.getMessage() != null) {
                String message = e.error.getMessage();
                // VCD reports a missing tunnel as forbidden
                if (message.contains("L2 VPN Tunnel") && message.contains("not found on Edge Gateway")) {
                    // With no session id, as in list and create calls, the exception gets an empty
                    // id.
                    return new L2VpnSessionNotFoundException(l2VpnSessionId.orElse(""),
                            edgeGateway.name);
                }
            }

            // asking for Edge gateway, that is in Org owned by other organisation
            if (e.error != null &&
                    e.error.getMinorErrorCode() != null &&
                    e.error.getMinorErrorCode().equals("ACCESS_TO_RESOURCE_IS_FORBIDDEN")) {
                return new L2VpnPermissionDeniedException(edgeGateway.orgName);
            }
        }

        return e;
    }
}
