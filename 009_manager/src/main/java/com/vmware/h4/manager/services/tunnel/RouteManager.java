/*
 * Builds route tables and pushes them to a TNexus tunnel client. routes lists the server names
 * reachable at this site: each local replicator's API, lwdproxy and h4dm endpoints, plus this
 * manager's management endpoint. resetLocalRoutes installs that table, and destinationGroup
 * exposes the same names to peers behind this site's public tunnel endpoint. remoteGroup installs
 * a peer's group as forward destinations or as reverse routes keyed by the peer certificate hash,
 * then reinstalls the local routes.
 */
package com.vmware.h4.manager.services.tunnel;

import com.vmware.h4.common.api.TunnelDestinationType;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.http.UriHelper;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.Destination;
import com.vmware.tnexus.client.model.DestinationGroup;
import com.vmware.tnexus.client.model.ReverseServer;
import com.vmware.tnexus.client.model.TunnelRoutes;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RouteManager {
   private static final Logger log = LoggerFactory.getLogger(RouteManager.class);

   protected @Autowired RuntimeConfig runtimeConfig;
   protected @Autowired ReplicatorRepo replicatorRepo;
   protected @Autowired PeerRepo peerRepo;
   protected @Autowired HashUtil hashUtil;
   /**
    * Maps temporary server names to their creation time in epoch milliseconds; findSiteIds purges
    * entries at least 60000 ms old and reports the rest as site IDs.
    */
   protected ConcurrentHashMap<String, Long> temporaryRoutes = new ConcurrentHashMap<>();

   /**
    * Returns null and changes nothing when the local site is not configured. Otherwise it replaces
    * the client's routes with the local group, the current site IDs and the manager management
    * endpoint as the local destination, and returns the group it pushed.
    */
   public DestinationGroup resetLocalRoutes(TNexusClient tunnel) {
      log.debug("Resetting local tunneling routes.");

      if (!runtimeConfig.isLocalSiteConfigured()) {
         return null;
      }

      DestinationGroup destinationGroup = routes();

      // Adds one extra key, the public API address, routed to the internal API address and port;
      // destinationGroup lacks this key because it calls routes directly.
      destinationGroup.destinations
         .put(runtimeConfig.getApiPublicAddress(),
              Arrays.asList(new Destination(runtimeConfig.getApiAddress(), runtimeConfig.getApiPort(), TunnelDestinationType.MANAGER.toString())));

      Destination managerApi = new Destination(runtimeConfig.getMgmtAddress(), runtimeConfig.getMgmtPort(),
                                               TunnelDestinationType.MANAGER.toString());

      tunnel.replace(new TunnelRoutes(destinationGroup, findSiteIds(), Arrays.asList(managerApi), Collections.emptyList(),
                                      Collections.emptyMap()));
      return destinationGroup;
   }

   protected DestinationGroup routes() {
      String site = runtimeConfig.localSite();

      Map<String, List<Destination>> routes = new HashMap<>();
      // Only replicators with this manager's non-blank site get routes. Entries with a blank site,
      // a blank URL or an unparsable URL are skipped, the last with an error log.
      List<ReplicatorInfo> rtrInfos = replicatorRepo.findAll("*", true);

      for (ReplicatorInfo rtr : rtrInfos) {
         if (StringUtils.isBlank(rtr.site)) {
            continue;
         }
         if (site.equals(rtr.site)) {
            if (StringUtils.isBlank(rtr.apiUrl)) {
               continue;
            }

            URI rtrUrl;
            try {
               rtrUrl = new URI(rtr.apiUrl);
            }
            catch (URISyntaxException e) {
               log.error("Bad replicator API endpoint URL: " + rtr.apiUrl, e);
               continue;
            }

            routes
               .put(TunnelUtil.mkServerName(rtr.id),
                    Arrays.asList(new Destination(rtrUrl.getHost(), (rtrUrl.getPort() <= 0) ? 443 : rtrUrl.getPort(),
                                                  TunnelDestinationType.REPLICATOR.toString())));

            // The lwdproxy and h4dm routes reuse the API host, with fixed ports 44045 and 3030.
            String dataAddress = rtrUrl.getHost();
            int dataPort = 44045;

            routes
               .put(TunnelUtil.mkLwdproxyServerName(rtr.id),
                    Arrays.asList(new Destination(dataAddress, dataPort, TunnelDestinationType.LWDPROXY.toString())));

            // h4dm
            routes
               .put(TunnelUtil.mkH4dmServerName(rtr.id),
                    Arrays.asList(new Destination(dataAddress, 3030, TunnelDestinationType.H4DM.toString())));
         }
      }

      Destination managerApi =
         new Destination(runtimeConfig.getMgmtAddress(), runtimeConfig.getMgmtPort(), TunnelDestinationType.MANAGER.toString());

      routes.put(TunnelUtil.mkServerName(runtimeConfig.instanceUuid()), Arrays.asList(managerApi));

      return new DestinationGroup(site, routes);
   }

   /**
    * Collects the distinct non-blank peer sites and adds the unexpired temporary server names.
    * Expiry happens only here: an entry created at 1000 ms is still listed at 60999 and removed at
    * 61000.
    */
   protected Set<String> findSiteIds() {
      Set<String> siteIds = peerRepo.all().stream().filter( peer -> StringUtils.isNotBlank(peer.site) )
                                    .map( peer -> peer.site ).collect(Collectors.toSet());

      long now = System.currentTimeMillis();
      Iterator<Map.Entry<String, Long>> it = temporaryRoutes.entrySet().iterator();

      while (it.hasNext()) {
         Map.Entry<String, Long> entry = it.next();
         // temporary routes expire after one minute
         if (now - entry.getValue() >= 60 * 1000) {
            it.remove();
         } else {
            siteIds.add(entry.getKey());
         }
      }

      return siteIds;
   }

   /**
    * The timestamp is recorded before findSiteIds runs, so the new random name is already in the
    * site list sent with its own group. The name is returned for removeTemporaryGroup.
    */
   public String temporaryGroup(String destinationAddr, int destinationPort, TNexusClient tunnel) {
      String serverName = TunnelUtil.mkServerName(UUID.randomUUID());
      temporaryRoutes.put(serverName, System.currentTimeMillis());
      Map<String, List<Destination>> destinations = new HashMap<>();
      destinations.put(serverName,
                       Arrays.asList(new Destination(destinationAddr, destinationPort, TunnelDestinationType.TUNNEL.toString())));

      DestinationGroup temporaryGroup = new DestinationGroup(serverName, destinations);
      tunnel.replace(new TunnelRoutes(temporaryGroup, findSiteIds(), null, Collections.emptyList(), Collections.emptyMap()));
      return serverName;
   }

   /**
    * Only drops the timestamp and does not call the client, so the name leaves the site list at
    * the next route push.
    */
   public void removeTemporaryGroup(String temporaryTunnel) {
      if (temporaryTunnel == null) {
         return;
      }
      temporaryRoutes.remove(temporaryTunnel);
   }

   /**
    * Republishes every key of routes under the local site label, with this site's public API
    * address and port as the only destination.
    */
   public DestinationGroup destinationGroup() {
      DestinationGroup localRoutes = routes();
      List<Destination> localTunnelEndpoint = Arrays
         .asList(new Destination(runtimeConfig.getApiPublicAddress(), runtimeConfig.getApiPublicPort(),
                                 TunnelDestinationType.TUNNEL.toString()));

      return new DestinationGroup(localRoutes.label,
                                  localRoutes.destinations.entrySet().stream()
                                                          .collect(Collectors.toMap(e -> e.getKey(), e -> localTunnelEndpoint)));
   }

   public DestinationGroup remoteGroup(DestinationGroup group, ManagerPeerInfo peerInfo, TNexusClient tunnel) {

      // Takes the forward branch when the peer is a provider deployment or has no tunnel
      // certificate; otherwise the peer's group becomes reverse routes.
      if (peerInfo.isProviderDeployment || peerInfo.peerTunnelCert == null) {
         URI peerUri = UriHelper.mkUri(peerInfo.apiPublicUrl);

         List<Destination> peerDestination = Collections.singletonList(new Destination(peerUri.getHost(),
                                                                                       peerUri.getPort() < 0 ? 443 : peerUri.getPort(),
                                                                                       TunnelDestinationType.TUNNEL.toString()));

         group = new DestinationGroup(group.label, group.destinations.keySet().stream()
                                                                     .collect(Collectors.toMap(label -> label, v -> peerDestination)));

         List<ReverseServer> reverseServers = Collections.emptyList();

         if (peerInfo.isProviderDeployment && !runtimeConfig.isProviderDeployment() && peerInfo.peerTunnelCert != null) {
            // peer is a provider and this site is not - register the peer as a reverse server
            String remoteSha = hashUtil.withoutAlgo(hashUtil.sha(CertUtil.decodeCert(peerInfo.peerTunnelCert), "SHA-512"));
            // The reverse server pins the peer certificate's SHA-512 hash, passed through
            // withoutAlgo, for the peer's public host, using port 443 when the URL gives none.
            reverseServers =
               Collections.singletonList(new ReverseServer(peerUri.getHost(), peerUri.getPort() < 0 ? 443 : peerUri.getPort(),
                                                           Collections.singletonList(remoteSha)));
         }
         return remoteGroup(group, tunnel, reverseServers, Collections.emptyMap());
      } else {
         return remoteReverseGroup(group, peerInfo.peerTunnelCert, tunnel);
      }
   }

   /**
    * Maps the peer certificate hash to all of the group's server names and empties the forward
    * destinations, so those names are reachable only through reverse routes for that certificate.
    */
   private DestinationGroup remoteReverseGroup(DestinationGroup group, String peerTunnelCert, TNexusClient tunnel) {
      Map<String, List<String>> reverseRoutes = new HashMap<>();

      String remoteSha = hashUtil.withoutAlgo(hashUtil.sha(CertUtil.decodeCert(peerTunnelCert), "SHA-512"));
      reverseRoutes.put(remoteSha, new ArrayList<>(group.destinations.keySet()));
      group = new DestinationGroup(group.label, Collections.emptyMap());

      return remoteGroup(group, tunnel, Collections.emptyList(), reverseRoutes);
   }

   /**
    * Pushes the remote group first, then resetLocalRoutes pushes the local group. The return value
    * is this site's group for the peer, built by destinationGroup, not the group that was pushed.
    */
   private DestinationGroup remoteGroup(DestinationGroup group, TNexusClient tunnel, List<ReverseServer> reverseServers,
                                        Map<String, List<String>> reverseRoutes) {
      log.debug("Resetting routes for remote group {}", group.label);

      tunnel.replace(new TunnelRoutes(group, findSiteIds(), null, reverseServers, reverseRoutes));
      resetLocalRoutes(tunnel);

      DestinationGroup destinationGroup = destinationGroup();
      return destinationGroup;
   }

}
