/*
 * Builds the full tunnel routing table and installs it with a single replace call on a tunnel
 * client. For each paired cloud in the repository, every server name linked to that cloud maps to
 * one shared tunnel destination at the cloud's remote tunnel address. These names are its
 * instance, its cloud id, and the replicator, lwdproxy and h4dm names of each of its replicators.
 * Each cloud is also registered as a reverse server, pinned by SHA-512 hashes of its certificates.
 * An optional customizer may then edit the map, after which this appliance's own names are pointed
 * at local ports. The overloads differ only in whether they acquire and close the tunnel client
 * themselves.
 */
package com.vmware.h4.replicator.tunnel;

import com.vmware.h4.common.api.TunnelDestinationType;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.h4.replicator.model.CloudEntity;
import com.vmware.h4.replicator.model.CloudRepository;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.Destination;
import com.vmware.tnexus.client.model.DestinationGroup;
import com.vmware.tnexus.client.model.ReverseServer;
import com.vmware.tnexus.client.model.TunnelRoutes;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class RouteManager {
   @Autowired
   protected RuntimeConfig   runtimeConfig;

   @Autowired
   protected TunnelConnector tunnelConnector;

   @Autowired
   protected CloudRepository cloudRepository;

   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil        hashUtil;

   /**
    * Acquires a client from the connector; try-with-resources closes it after the routes have been
    * replaced.
    */
   public void resetAllRoutes() {
      try (TNexusClient tunnel = tunnelConnector.acquire()) {
         resetAllRoutes(tunnel, null);
      }
   }

   /**
    * Uses the caller's client and does not close it, so the caller keeps ownership, as
    * TunnelMonitor does on a freshly created client.
    */
   public void resetAllRoutes(TNexusClient tunnel) {
      resetAllRoutes(tunnel, null);
   }

   /**
    * Keys are server names in a HashMap, so a later put for the same name replaces an earlier one;
    * a name shared by two clouds ends on whichever cloud is iterated last.
    */
   public void resetAllRoutes(TNexusClient tunnel, Consumer<Map<String, List<Destination>>> routeCustomizer) {
      // Route all outgoing traffic for all clouds to tunnel
      Map<String, List<Destination>> destinations = new HashMap<>();

      // Route the replicator for every paired cloud to tunnel
      List<ReverseServer> reverseServers = new ArrayList<>();
      for (CloudEntity cloud : cloudRepository.findAll()) {
         // One fixed-size list is shared by every server name of this cloud.
         List<Destination> cloudTunnelDestination = Arrays.asList(
                 new Destination(cloud.getRemoteTunnelAddress(),
                                 cloud.getRemoteTunnelPort(),
                                 TunnelDestinationType.TUNNEL.toString()));

         destinations.put(TunnelUtil.mkServerName(cloud.getInstanceId()), cloudTunnelDestination);
         // The cloud id is stored as a string; a malformed value makes UUID.fromString throw,
         // which aborts the reset before replace, so the tunnel keeps its previous routes.
         destinations.put(TunnelUtil.mkServerName(UUID.fromString(cloud.getCloudId())), cloudTunnelDestination);

         // Route lwdproxy and h4dm clients for every paired cloud to tunnel.
         List<UUID> replicatorIds = cloud.parseReplicatorIds();
         for (UUID cloudReplicatorId : replicatorIds) {
            destinations.put(TunnelUtil.mkServerName(cloudReplicatorId), cloudTunnelDestination);
            destinations.put(TunnelUtil.mkLwdproxyServerName(cloudReplicatorId), cloudTunnelDestination);
            destinations.put(TunnelUtil.mkH4dmServerName(cloudReplicatorId), cloudTunnelDestination);
         }

         // Each stored certificate is decoded, hashed with SHA-512 and passed through withoutAlgo,
         // giving one entry per certificate for the reverse server.
         List<String> remoteShas = cloud.getRemoteTunnelCertificates().stream()
            .map(cert -> hashUtil.withoutAlgo(
               hashUtil.sha(CertUtil.decodeCert(cert), "SHA-512")))
            .collect(Collectors.toList());
         reverseServers.add(new ReverseServer(
                 cloud.getRemoteTunnelAddress(),
                 cloud.getRemoteTunnelPort(),
                 remoteShas));
      }

      // The customizer runs after the cloud entries but before the local ones, so it can override
      // cloud names, but any puts it makes on this appliance's three names are replaced below.
      if (routeCustomizer != null) routeCustomizer.accept(destinations);

      // Route the replicator of this appliance to localhost
      String siteId = runtimeConfig.instanceUuid().toString();
      // The local replicator name goes to the management port on the loopback address.
      destinations.put(TunnelUtil.mkServerName(runtimeConfig.instanceUuid()),
                       Arrays.asList(new Destination("127.0.0.1",
                               runtimeConfig.getMgmtPort(),
                               TunnelDestinationType.REPLICATOR.toString())));

      // Route the lwdproxy/h4dm clients of this appliance to localhost
      destinations.put(TunnelUtil.mkLwdproxyServerName(runtimeConfig.instanceUuid()),
       Arrays.asList(new Destination("127.0.0.1", LwdSettingsProvider.SECURE_LWD_PROXY_PORT,
               TunnelDestinationType.LWDPROXY.toString())));
      destinations.put(TunnelUtil.mkH4dmServerName(runtimeConfig.instanceUuid()),
       Arrays.asList(new Destination("127.0.0.1", LwdSettingsProvider.SECURE_H4DM_PORT,
               TunnelDestinationType.H4DM.toString())));

      // Route unknown hosts to the local replicator
      Destination defaultDestination =
         new Destination("127.0.0.1", 8440, TunnelDestinationType.REPLICATOR.toString());

      // The instance UUID string names the destination group and is also the only element of the
      // singleton set passed alongside it.
      DestinationGroup destinationGroup = new DestinationGroup(siteId, destinations);
      // Replace sends the whole table, so any route not rebuilt in this call is dropped.
      tunnel.replace(new TunnelRoutes(destinationGroup,
                                      Collections.singleton(siteId),
                                      Arrays.asList(defaultDestination),
                                      reverseServers,
                                      Collections.emptyMap()));
   }

   /**
    * Routes each given id to address:port as a tunnel destination on top of the normal table; a
    * later reset without this customizer, such as the one run on a new client, rebuilds the table
    * without them.
    */
   public void withAdditionalRoutes(List<UUID> ids, String address, int port) {
      try (TNexusClient tunnel = tunnelConnector.acquire()) {
         List<Destination> additionalRoutes =
            Arrays.asList(new Destination(address, port, TunnelDestinationType.TUNNEL.toString()));

         // Only the plain server name of each id is added; if an id equals this appliance's
         // instance UUID, the local entry set afterwards wins.
         resetAllRoutes(tunnel, destinations ->
                 ids.forEach(id -> destinations.put(TunnelUtil.mkServerName(id), additionalRoutes)));
      }
   }
}
