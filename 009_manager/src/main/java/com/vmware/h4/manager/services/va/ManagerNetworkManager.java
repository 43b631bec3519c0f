/*
 * Extends the appliance network manager so that, on a V2V deployment, reconfiguring a NIC also
 * moves the manager's own services to that NIC's new address. configureNic reads the adapter
 * before and after the base reconfiguration, and updateLocalServices compares the two to find the
 * addresses that went away. Each old address is then replaced by one chosen new address in the
 * stored local endpoints, the local replicator's API URL in the repository, the local tunnel's
 * endpoint configuration and the local replicator's own endpoints. Stored values hold bare IPs
 * while adapter addresses carry a CIDR suffix, so the suffix is stripped before each comparison.
 */
package com.vmware.h4.manager.services.va;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.api.config.EndpointConfiguration;
import com.vmware.h4.common.config.MgmtRuntimeConfigBase;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.replicator.ReplicatorService;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ConfigService;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.replicator.api.UpdateManagerDetails;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.http.UriHelper;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.va.net.AdapterInfo;
import com.vmware.va.net.ConfigureAdapterRequest;
import com.vmware.va.net.NetworkManager;

import java.net.NetworkInterface;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerNetworkManager extends NetworkManager {
   private static final Logger log = LoggerFactory.getLogger(ManagerNetworkManager.class);

   /**
    * Collaborators used only on the V2V path of configureNic; the constructor assigns them as
    * given, and the base class receives the mapper and exception provider.
    */
   protected RuntimeConfig runtimeConfig;
   protected ConfigService configService;
   protected TunnelConnector tunnelConnector;
   protected ReplicatorService replicatorService;
   protected ReplicatorConnector replicatorConnector;
   protected ReplicatorRepo replicatorRepo;

   public ManagerNetworkManager(ObjectMapper objectMapper,
                                GenericServerExceptionProvider genericServerExceptionProvider,
                                RuntimeConfig runtimeConfig,
                                ConfigService configService,
                                TunnelConnector tunnelConnector,
                                ReplicatorService replicatorService,
                                ReplicatorConnector replicatorConnector,
                                ReplicatorRepo replicatorRepo) {
      super(objectMapper, genericServerExceptionProvider);
      this.runtimeConfig = runtimeConfig;
      this.configService = configService;
      this.tunnelConnector = tunnelConnector;
      this.replicatorService = replicatorService;
      this.replicatorConnector = replicatorConnector;
      this.replicatorRepo = replicatorRepo;
   }

   @Override
   public AdapterInfo configureNic(String nic, ConfigureAdapterRequest request) {
      // Outside V2V the base behaviour is kept unchanged and no local service is touched.
      if (runtimeConfig.isV2V()) {
         // The old adapter must be read before super.configureNic, because afterwards only the new
         // addresses can be seen.
         AdapterInfo oldNic = getNic(nic);
         super.configureNic(nic, request);
         // Waiting lets the new address appear on the interface before it is read back, since
         // chooseAddress reads the live interface.
         waitForInterfaceAddress(nic);
         AdapterInfo newNic = getNic(nic);
         updateLocalServices(oldNic, newNic);
         return newNic;
      }
      return super.configureNic(nic, request);
   }

   /**
    * Reconfigures local services to use the new address of configured NIC. Starts with the old
    * and current interface addresses and replaces the IP in different places with the return value of
    * chooseAddress().
    */
   private void updateLocalServices(AdapterInfo oldNic, AdapterInfo newNic) {
      // The replacement is taken from the live interface rather than from newNic.addresses; if
      // nothing usable is found, no endpoint is rewritten.
      String newAddress = chooseAddress(newNic.name);
      if (newAddress == null) {
         log.info("No address found for nic {}", newNic.name);
         return;
      }

      List<String> unusedAddresses = oldNic.addresses;
      unusedAddresses.removeAll(newNic.addresses);

      log.info("Replacing addresses {} with {}", unusedAddresses, newAddress);

      updateLocalEndpoints(unusedAddresses, newAddress);

      // The stored API URL is updated only when the manager knows a local replicator;
      // updateReplicatorEndpoints makes the same check on its own.
      Optional<ReplicatorInfo> localReplicator = replicatorService.getLocalReplicator();
      if (localReplicator.isPresent()) {
         updateLocalReplicatorApiAddress(newAddress, localReplicator.get());
      }
      updateTunnelEndpoints(unusedAddresses, newAddress);
      updateReplicatorEndpoints(unusedAddresses, newAddress);
   }

   private void updateLocalEndpoints(List<String> oldAddresses, String newAddress) {
      // The configured endpoints are rewritten through their with-methods, and each result is
      // reassigned so later matches see earlier replacements.
      EndpointConfiguration endpoints = configService.getEndpoints().configured;
      log.info("Local endpoints {} ", endpoints);
      for (String address : oldAddresses) {
         address = extractAddressFromCidr(address);

         // Matching compares the whole address, so 10.0.0.1 leaves 10.0.0.12 alone.
         if (address.equals(endpoints.mgmtAddress)) {
            endpoints = endpoints.withMgmtAddress(newAddress);
         }

         if (address.equals(endpoints.apiAddress)) {
            endpoints = endpoints.withApiAddress(newAddress);
         }

         if (address.equals(endpoints.apiPublicAddress)) {
            endpoints = endpoints.withApiPublicAddress(newAddress);
         }
      }

      log.info("Updated local endpoints {} ", endpoints);
      // The endpoints are saved together with the default management and API ports, not ports read
      // from the current configuration.
      configService.updateEndpoints(
              RuntimeConfig.DEFAULT_MGMT_PORT,
              MgmtRuntimeConfigBase.DEFAULT_API_PORT,
              endpoints);
   }

   /**
    * choose the first usable (non link local) address of the given interface.
    */
   private String chooseAddress(String nic) {
      try {
         // The first address in the interface's own order that is not link-local wins, so fe80::
         // addresses are skipped; an unknown interface makes getByName return null, and the
         // resulting exception is caught here.
         return NetworkInterface.getByName(nic).getInterfaceAddresses()
                 .stream()
                 .filter(a -> !a.getAddress().isLinkLocalAddress())
                 .findFirst()
                 .map(a -> a.getAddress().getHostAddress())
                 .orElse(null);
      } catch (Exception e) {
         log.info("Couldn't choose address for nic " + nic, e);
         return null;
      }
   }

   private void updateLocalReplicatorApiAddress(String newAddress, ReplicatorInfo localReplicator) {
      // Only the host changes: the port parsed from the old API URL is carried into the new URL,
      // so a replicator on port 8043 stays on 8043.
      URI replicatorUri = UriHelper.mkUri(localReplicator.apiUrl);
      String newReplicatorAddress = UriHelper.mkUri(newAddress, replicatorUri.getPort()).toString();
      replicatorRepo.updateReplicatorApiUrl(localReplicator.id, newReplicatorAddress);
   }

   private void updateTunnelEndpoints(List<String> oldAddresses, String newAddress) {
      // Without a local tunnel there is nothing to rewrite or re-enable.
      if (!runtimeConfig.usingLocalTunnel()) return;

      log.info("Updating local tunnel endpoints.");
      // The client is closed by try-with-resources even if reading or writing the configuration
      // fails.
      try (TNexusClient tunnel = tunnelConnector.acquire()) {
         com.vmware.tnexus.client.model.config.EndpointConfiguration config =
                 tunnel.getEndpointConfiguration().configured;

         for (String address : oldAddresses) {
            address = extractAddressFromCidr(address);

            if (address.equals(config.mgmtAddress)) {
               config = config.withMgmtAddress(newAddress);
            }

            if (address.equals(config.mgmtPublicAddress)) {
               config = config.withPublicAddress(newAddress);
            }

            if (address.equals(config.tunnelAddress)) {
               config = config.withTunnelAddress(newAddress);
            }

            if (address.equals(config.tunnelPublicAddress)) {
               config = config.withTunnelPublicAddress(newAddress);
            }
         }

         tunnel.setEndpointConfiguration(config);
      } catch (Exception e) {
         log.warn("Failed to update local tunnel endpoints.", e);
      }

      log.info("Re-enabling tunneling.");
      try {
         // The port comes from the runtime tunnel endpoint, so only the address changes.
         configService.enableTunneling(newAddress,
                 runtimeConfig.getTunnelEndpoint().getPort());
      } catch (Exception e) {
         log.error("Failed to enable tunnel {}", newAddress, e);
      }
   }

   private void updateReplicatorEndpoints(List<String> oldAddresses, String newAddress) {
      Optional<ReplicatorInfo> localReplicator = replicatorService.getLocalReplicator();
      if (localReplicator.isEmpty()) return;

      log.info("Updating local replicator endpoints.");
      // Any failure, including acquiring the client, is logged at the catch below and never
      // reaches configureNic, whose caller still gets the new adapter.
      try (ReplicatorClient replicator = replicatorConnector.acquire(localReplicator.get())) {
         com.vmware.h4.replicator.api.config.EndpointConfiguration config =
                 replicator.getEndpointConfiguration().configured;
         for (String address : oldAddresses) {
            address = extractAddressFromCidr(address);

            if (address.equals(config.mgmtAddress)) {
               config = config.withMgmtAddress(newAddress);
            }

            if (address.equals(config.nfcAddress)) {
               config = config.withNfcAddress(newAddress);
            }

            if (address.equals(config.lwdAddress)) {
               config = config.withLwdAddress(newAddress);
            }

            if (address.equals(config.h4dmAddress)) {
               config = config.withH4dmAddress(newAddress);
            }
         }

         // The rewritten endpoints are sent before the manager details, so a failure in the
         // manager details update leaves the new endpoints in place.
         replicator.setEndpointConfiguration(config);

         // Update the manager related configuration.
         String apiAddress = UriHelper.mkUrl(runtimeConfig.getMgmtAddress(),
                 runtimeConfig.getMgmtPort()).toString();
         log.info("Updating the mgr API address in the local replicator to {}",
                 apiAddress);
         replicator.managerDetailsPartialUpdate(runtimeConfig.instanceUuid(),
                 new UpdateManagerDetails(apiAddress));
      } catch (Exception e) {
         log.warn("Failed to update local replicator endpoints.", e);
      }
   }

   private static String extractAddressFromCidr(String address) {
      return address.split("/")[0];
   }
}
