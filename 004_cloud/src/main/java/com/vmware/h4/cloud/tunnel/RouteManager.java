/*
 * Builds routing tables and pushes them to every connected tunnel service. routes(managerInfo)
 * maps server names to destinations for the manager, for each replicator of the local site (API,
 * data proxy and H4dm) and for this instance. resetLocalRoutes(tunnel) adds a public API route and
 * reverse routes keyed by peer certificate hash, then hands everything to the tunnel's replace.
 * destinationGroup gives peers a group that sends every local server name to the local tunnel's
 * data endpoint, and remoteGroup installs a peer's group on each tunnel before reapplying local
 * routes. temporaryRoutes is shared state: findSiteIds merges its live entries into each site-id
 * set and prunes expired ones.
 */
package com.vmware.h4.cloud.tunnel;

import com.vmware.h4.cloud.api.model.ManagerInfo;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.VcSiteTunnelEntity;
import com.vmware.h4.cloud.peer.VcSiteTunnelRepository;
import com.vmware.h4.cloud.service.ManagerService;
import com.vmware.h4.common.api.TunnelDestinationType;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.Destination;
import com.vmware.tnexus.client.model.DestinationGroup;
import com.vmware.tnexus.client.model.TunnelRoutes;
import com.vmware.tnexus.client.model.config.EndpointConfiguration;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RouteManager {
    private static final Logger log = LoggerFactory.getLogger(RouteManager.class);

    @Autowired
    protected ManagerService managerService;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected TunnelConnector tunnelConnector;

    @Autowired
    protected PeerRepo peerRepo;

    @Autowired
    protected VcSiteRepo vcSiteRepo;

    @Autowired
    protected VcSiteTunnelRepository vcSiteTunnelRepository;

    @Autowired
    protected HashUtil hashUtil;

    /**
     * Server name to creation time in System.currentTimeMillis. findSiteIds drops entries 60000 ms
     * old or older, and removeTemporaryGroup drops them sooner. The concurrent map lets
     * findSiteIds remove entries through its iterator while other threads add new ones.
     */
    protected ConcurrentHashMap<String, Long> temporaryRoutes = new ConcurrentHashMap<>();

    /**
     * Reads the manager info once and feeds the same snapshot to routes and reverseRoutes, so
     * forward and reverse routes describe the same replicators.
     */
    public DestinationGroup resetLocalRoutes(TNexusClient tunnel) {
        log.debug("Resetting local tunneling routes.");

        ManagerInfo managerInfo = managerService.getManagerInfo();

        DestinationGroup destinationGroup = routes(managerInfo);
        // Keyed by the public API address but aimed at the internal API address and port; this
        // replaces any route routes() produced under the same key.
        destinationGroup.destinations.put(runtimeConfig.getApiPublicAddress(), Arrays.asList(new Destination(
                runtimeConfig.getApiAddress(),
                runtimeConfig.getApiPort(),
                TunnelDestinationType.CLOUD.toString())));

        final Destination c4Api = new Destination(
                runtimeConfig.getMgmtAddress(),
                runtimeConfig.getMgmtPort(),
                TunnelDestinationType.CLOUD.toString());
        // The tunnel receives the local group, the current site ids, the single management
        // destination, an empty list and the reverse routes in one replace call.
        tunnel.replace(new TunnelRoutes(destinationGroup, findSiteIds(),
                Arrays.asList(c4Api), Collections.emptyList(), reverseRoutes(managerInfo)));
        return destinationGroup;
    }

    /**
     * Maps the SHA-512 hash of each on-prem replicator's peer tunnel certificate to the three
     * server names of that replicator. Replicators are skipped when their site is blank or local,
     * their id is null or their owner is "*".
     */
    protected Map<String, List<String>> reverseRoutes(ManagerInfo managerInfo) {
        String site = runtimeConfig.localSite();

        Map<String, List<String>> result = new HashMap<>();

        // Collectors.toMap throws IllegalStateException if two stored tunnels share a replicator
        // id.
        Map<UUID, VcSiteTunnelEntity> tunnels = vcSiteTunnelRepository.findAll()
                .stream().collect(Collectors.toMap(VcSiteTunnelEntity::getReplicatorId, Function.identity()));

        for (String onpremSite : vcSiteRepo.allIds("", true)) {
            for (ReplicatorInfo rtr : managerInfo.replicators) {
                if (StringUtils.isBlank(rtr.site) || site.equals(rtr.site) ||
                        rtr.id == null || "*".equals(rtr.owner)) {
                    continue;
                }

                if (rtr.site.equals(onpremSite)) {
                    VcSiteTunnelEntity tunnel = tunnels.get(rtr.id);
                    // A replicator with no stored tunnel is logged and skipped, so it simply gets
                    // no reverse route and the rest still go out.
                    if (tunnel == null) {
                        log.error("Tunnel certificate for onpremsite {}, replicator {} is missing!", onpremSite, rtr.id);
                        continue;
                    }

                    String remoteTunnelSha = hashUtil.withoutAlgo(hashUtil.sha(CertUtil.decodeCert(tunnel.getPeerTunnelCert()), "SHA-512"));
                    // If two replicators share a tunnel certificate, the later one overwrites the
                    // earlier entry under the same hash.
                    result.put(remoteTunnelSha, Arrays.asList(
                            TunnelUtil.mkServerName(rtr.id),
                            TunnelUtil.mkLwdproxyServerName(rtr.id),
                            TunnelUtil.mkH4dmServerName(rtr.id)
                    ));
                }
            }
        }

        return result;
    }

    /**
     * Does nothing while tunneling is off; otherwise forAll pushes local routes to each connected
     * tunnel.
     */
    public void resetLocalRoutes() {
        if (!runtimeConfig.isTunnelingEnabled()) {
            return;
        }
        tunnelConnector.forAll(this::resetLocalRoutes);
    }

    /**
     * Empty while tunneling is off. Otherwise every server name from routes() maps to the one
     * local tunnel data endpoint, under the local site label.
     */
    public Optional<DestinationGroup> destinationGroup() {
        // First, check if tunneling is enabled at all
        if (!runtimeConfig.isTunnelingEnabled()) {
            return Optional.empty();
        }

        // Get routes that will tell tunneling service how to communicate with cloud services
        DestinationGroup localRoutes = routes();

        final String localTunnelDataAddress;
        final int localTunnelDataPort;
        if (runtimeConfig.isSingleTunnel()) {
            // In case of a non-clustered tunneling service, its data endpoint can be omitted,
            // in which case the peer will just re-use the API endpoint of the local tunnel (which we can read
            // from what the tunneling service itself gives us).
            try (TNexusClient client = tunnelConnector.acquire()) {
                // Uses the effective endpoint configuration, meaning the values the tunnel is
                // actually running with rather than the configured ones.
                EndpointConfiguration tunnelEndpoint = client.getEndpointConfiguration().effective;
                localTunnelDataAddress = tunnelEndpoint.tunnelPublicAddress;
                localTunnelDataPort = tunnelEndpoint.tunnelPublicPort;
            }
        } else {
            // In case of a clustered tunneling service, its data endpoint has to be specified explicitly
            localTunnelDataAddress = runtimeConfig.tunnelSettings().tcpBalancerAddress;
            localTunnelDataPort = runtimeConfig.tunnelSettings().tcpBalancerPort;
        }

        // Using the above tunnel data endpoint, construct a tunnel routing group to ourself
        List<Destination> localTunnelEndpoint = Arrays.asList(new Destination(
                localTunnelDataAddress, localTunnelDataPort, TunnelDestinationType.TUNNEL.toString()));

        // Now we can return the result: a destination group from ourself to the ourself, using other peer's tunnel
        return Optional.of(new DestinationGroup(localRoutes.label,
                localRoutes.destinations.entrySet()
                        .stream()
                        .collect(Collectors.toMap(
                                e -> e.getKey(),   // With peer's tunnel current group name (which identifies client)
                                e -> localTunnelEndpoint)   // using our tunnel, go to finally touch its targets.
                        )));
    }

    /**
     * Each tunnel first gets the peer's group via replace, and only then are local routes
     * reapplied through resetLocalRoutes. The final get throws NoSuchElementException if tunneling
     * was turned off, so callers need it enabled.
     */
    public DestinationGroup remoteGroup(DestinationGroup group) {
        log.debug("Resetting routes for remote group {}", group.label);

        TunnelRoutes routes = new TunnelRoutes(group, findSiteIds(), null, Collections.emptyList(), Collections.emptyMap());
        tunnelConnector.forAll(tunnel -> {
            tunnel.replace(routes);
            resetLocalRoutes(tunnel);
            return null;
        });

        return destinationGroup().get();
    }

    /**
     * With a peer URI, every label in the group is retargeted to one TUNNEL destination at the
     * peer host. A URI without a port reports -1 and becomes 443, while one with :8443 keeps 8443.
     */
    public DestinationGroup remoteGroup(DestinationGroup group, Optional<URI> peerUri) {
        if (peerUri.isPresent()) {
            List<Destination> peerDestination = Collections.singletonList(
                    new Destination(peerUri.get().getHost(),
                            peerUri.get().getPort() < 0 ? 443 : peerUri.get().getPort(),
                            TunnelDestinationType.TUNNEL.toString()));
            group = new DestinationGroup(group.label, group.destinations.keySet()
                    .stream()
                    .collect(Collectors.toMap(label -> label, v->peerDestination)));

        }
        return remoteGroup(group);
    }

    protected DestinationGroup routes() {
        return routes(managerService.getManagerInfo());
    }

    /**
     * The manager route falls back to port 8044 when its mgmt port is 0 or negative, and the group
     * label is the local site id.
     */
    protected DestinationGroup routes(ManagerInfo managerInfo) {
        String site = runtimeConfig.localSite();
        Map<String, List<Destination>> routes = new HashMap<>();
        routes.put(
                TunnelUtil.mkServerName(managerInfo.manager.id),
                Arrays.asList(new Destination(managerInfo.effectiveEndpoints.mgmtAddress,
                        managerInfo.effectiveEndpoints.mgmtPort <= 0 ? 8044 : managerInfo.effectiveEndpoints.mgmtPort,
                        TunnelDestinationType.MANAGER.toString())));
        for (ReplicatorInfo rtr : managerInfo.replicators) {
            // Only replicators of the local site that have a non-blank apiUrl get routes.
            if (StringUtils.isBlank(rtr.site) || !site.equals(rtr.site) || StringUtils.isBlank(rtr.apiUrl)) {
                // TODO: remove 'site' if it's blank!
                continue;
            }

            final URI rtrUrl;
            final URI rtrDataUri;
            // Both URIs are parsed in one try, so a bad apiUrl drops all three routes of that
            // replicator and leaves the others in place.
            try {
                rtrUrl = new URI(rtr.apiUrl);
                rtrDataUri = getReplicatorDataEndpoint(rtr);
            } catch (URISyntaxException e) {
                log.error("Bad replicator API endpoint URL: " + rtr.apiUrl, e);
                continue;
            }

            // The API route falls back to 443 when the URL has no port or a non-positive one.
            routes.put(
                    TunnelUtil.mkServerName(rtr.id),
                    Arrays.asList(new Destination(rtrUrl.getHost(),
                            rtrUrl.getPort() <= 0 ? 443 : rtrUrl.getPort(),
                            TunnelDestinationType.REPLICATOR.toString()))
            );
            // The data proxy route uses the apiUrl host with port 44045, from
            // getReplicatorDataEndpoint.
            routes.put(
                    TunnelUtil.mkLwdproxyServerName(rtr.id),
                    Arrays.asList(new Destination(rtrDataUri.getHost(),
                            rtrDataUri.getPort(),
                            TunnelDestinationType.LWDPROXY.toString()))
            );
            // Same host as the data endpoint but a fixed port of 3030.
            routes.put(
                    // Hardcoded port should not be in here..
                    TunnelUtil.mkH4dmServerName(rtr.id),
                    Arrays.asList(new Destination(rtrDataUri.getHost(),
                            3030,
                            TunnelDestinationType.H4DM.toString()))
            );
        }

        // add route to the c4 itself
        final Destination c4Api = new Destination(
                runtimeConfig.getMgmtAddress(),
                runtimeConfig.getMgmtPort(),
                TunnelDestinationType.CLOUD.toString());
        // Route to this instance, named from its instanceUuid and pointing at the management
        // address and port.
        routes.put(
                TunnelUtil.mkServerName(runtimeConfig.instanceUuid()),
                Arrays.asList(c4Api)
        );

        return new DestinationGroup(site, routes);
    }

    /**
     * Returns a new set on each call: peer site ids, the local site, and every temporary route
     * that has not expired; expired ones are removed on the way.
     */
    protected Set<String> findSiteIds() {
        final Set<String> siteIds = new HashSet<>(peerRepo.allSiteIds());
        siteIds.add(runtimeConfig.localSite());

        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = temporaryRoutes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // temporary routes expire after one minute
            if ((now - entry.getValue()) >= 60000L) {
                it.remove();
                continue;
            }
            siteIds.add(entry.getKey());
        }

        return siteIds;
    }

    /**
     * The random server name is the group label, the route key and the return value the caller
     * later hands to removeTemporaryGroup. It is recorded before findSiteIds runs, so the new name
     * is already among the site ids pushed with the group.
     */
    public String temporaryGroup(String destinationAddr, int destinationPort) {
        String serverName = TunnelUtil.mkServerName(UUID.randomUUID());
        temporaryRoutes.put(serverName, System.currentTimeMillis());

        Map<String, List<Destination>> destinations = new HashMap<>();
        destinations.put(
                serverName,
                Arrays.asList(new Destination(
                        destinationAddr,
                        destinationPort,
                        TunnelDestinationType.TUNNEL.toString()
                )));
        DestinationGroup temporaryGroup = new DestinationGroup(serverName, destinations);
        TunnelRoutes tunnelRoutes = new TunnelRoutes(temporaryGroup, findSiteIds(), null, Collections.emptyList(), Collections.emptyMap());
        // Only this temporary group goes to each tunnel; local routes are not reapplied here.
        tunnelConnector.forAll(tunnel -> {
            tunnel.replace(tunnelRoutes);
            return null;
        });

        return serverName;
    }

    /**
     * A null name is ignored, because ConcurrentHashMap.remove throws NullPointerException on null
     * keys. No tunnel is contacted; the name just stops appearing in site-id sets the next time
     * findSiteIds runs.
     */
    public void removeTemporaryGroup(String temporaryTunnel) {
        if (temporaryTunnel == null) {
            return;
        }
        temporaryRoutes.remove(temporaryTunnel);
    }

    /**
     * Keeps the scheme, host and path of apiUrl but replaces its port with 44045, and throws
     * URISyntaxException for an unparsable apiUrl.
     */
    private URI getReplicatorDataEndpoint(ReplicatorInfo rtr) throws URISyntaxException {
        // TODO: stop hardcoding port #
        // TODO: make protocol configurable
        return new URIBuilder(rtr.apiUrl)
               .setPort(44045)
               .build();
    }
}
