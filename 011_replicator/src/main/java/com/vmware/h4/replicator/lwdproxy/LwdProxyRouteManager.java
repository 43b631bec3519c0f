/*
 * Maintains lwdproxy routing entries for replication traffic on the source and destination sides,
 * and computes the lwd URI a replication should use. An entry maps a client id (an ESX thumbprint
 * or the wildcard "*") plus the repo public id to a target URI. Every change acquires a fresh
 * LwdproxyClient from LwdproxyConnector and closes it with try-with-resources. Plain replications
 * go straight to the destination, while compressed or encrypted ones go through the local lwd
 * address. The was* flags tell which old entries to remove.
 */
package com.vmware.h4.replicator.lwdproxy;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.util.UrlBuilder;
import com.vmware.hbr.proxy.auth.AuthEntry;
import com.vmware.hbr.proxy.auth.Group;
import com.vmware.hbr.proxy.model.ProxyEndpoint;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Service;

@Service
public class LwdProxyRouteManager {

   private static final Logger log = LoggerFactory.getLogger(LwdProxyRouteManager.class);

   @Autowired
   protected UrlBuilder urlBuilder;
   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected LwdproxyConnector lwdproxyConnector;
   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil hashUtil;
   @Autowired
   protected Environment environment;

   @Value("${onprem.tunnel.data.port:8049}")
   protected String tunnelDataPort;

   public URI setupSourceLwdproxy(LwdSettings destSettings, String repoPublicId, boolean isCompressed,
         boolean isEncrypted, boolean wasCompressed, boolean wasEncrypted,
         String sourceEsxSha512, String oldSourceEsxSha512) {
      // Computed before the checks below, so a compressed but unencrypted request to a non-tunnel
      // destination already fails here with IllegalArgumentException.
      URI targetLwdProxyUri = getDestinationUri(destSettings, isCompressed, isEncrypted);
      String lwdDestinationAddress = targetLwdProxyUri.getHost();
      int lwdDestinationPort = targetLwdProxyUri.getPort();

      if (sourceEsxSha512 != null && !isEncrypted) {
         log.error("Replication encryption must be enabled for encrypted VMs.");
         throw new GenericServerException();
      } else if (isCompressed || isEncrypted) {
         lwdDestinationAddress = runtimeConfig.lwdIpAddress();
         lwdDestinationPort = (sourceEsxSha512 == null) ? LwdSettingsProvider.UNENCRYPTED_LWD_PROXY_PORT
               : LwdSettingsProvider.SECURE_LWD_AGENT_PORT;
         try (LwdproxyClient lwdproxy = lwdproxyConnector.acquire()) {
            // Removes the route under the previous thumbprint so that a changed thumbprint leaves
            // no stale entry.
            if (oldSourceEsxSha512 != null) {
               lwdproxy.delEntry(oldSourceEsxSha512, repoPublicId);
            }
            lwdproxy.setEntry(sourceEsxSha512 == null ? "*" : sourceEsxSha512,
                  repoPublicId, targetLwdProxyUri.toString());
         }
      } else {
         // Back to plain: the wildcard entry left by an earlier compressed or encrypted setup is
         // dropped, and the returned URI points straight at the destination.
         if (wasCompressed || wasEncrypted) {
            cleanupSourceLwdproxy("*", repoPublicId);
         }
      }

      try {
         return new URI("lwd", null, lwdDestinationAddress, lwdDestinationPort, null, null, null);
      } catch (Exception e) {
         log.error(e.getMessage(), e);
         return null;
      }
   }

   /**
    * Removes any old entry first. Then, if compression or encryption is on, it routes the repo
    * from the source thumbprint (or "*" when unencrypted) to the local plain lwd port.
    */
   public void setupDestinationLwdproxy(LwdSettings srcSettings, String repoPublicId, boolean isCompressed,
         boolean isEncrypted, boolean wasCompressed, boolean wasEncrypted) {
      if(wasCompressed || wasEncrypted) {
         cleanupDestinationProxy(srcSettings, repoPublicId, wasEncrypted);
      }

      if (isCompressed || isEncrypted) {
         try (LwdproxyClient lwdproxy = lwdproxyConnector.acquire()) {
            lwdproxy.setEntry(isEncrypted ? hashUtil.withoutAlgo(srcSettings.sha) : "*",
                  repoPublicId, finalDestination());
         }
      }
   }

   public void changeClientId(String oldClientId, String newClientId, String repoPublicId) {
      try (LwdproxyClient lwdproxy = lwdproxyConnector.acquire()) {
         // Moves the repo's route from oldClientId to newClientId with the same endpoint URI; a
         // missing client or group entry only logs a warning and changes nothing.
         final AuthEntry authEntry = lwdproxy.getAll().get(oldClientId);
         if (authEntry == null) {
            log.warn("Couldn't find lwdproxy auth entry for {}", oldClientId);
            return;
         }

         final ProxyEndpoint endpoint = authEntry.getHops().get(new Group(repoPublicId));
         if (endpoint == null) {
            log.warn("Couldn't find lwdproxy endpoint for group {}", repoPublicId);
            return;
         }

         lwdproxy.delEntry(oldClientId, repoPublicId);
         lwdproxy.setEntry(newClientId, repoPublicId, endpoint.getUri().toString());
   }

   }

   /**
    * The key must match the one setupDestinationLwdproxy wrote: the withoutAlgo form of the source
    * thumbprint when encrypted, else "*".
    */
   public void cleanupDestinationProxy(LwdSettings srcSettings, String repoPublicId, boolean isEncrypted) {
      try (LwdproxyClient lwdproxy = lwdproxyConnector.acquire()) {
         lwdproxy.delEntry(isEncrypted ? hashUtil.withoutAlgo(srcSettings.sha) : "*", repoPublicId);
      }
   }

   public void cleanupSourceLwdproxy(String clientId, String repoPublicId) {
      try (LwdproxyClient lwdproxy = lwdproxyConnector.acquire()) {
         lwdproxy.delEntry(clientId, repoPublicId);
      }
   }

   protected URI getDestinationUri(LwdSettings destinationSettings, boolean compressionEnabled,
         boolean encryptionEnabled) {

      String destinationAddress;
      int destinationPort;
      String hostname = null;

      URI tunnelEndpoint = this.runtimeConfig.getTunnelEndpoint();

      // Tunnel hostnames are reached through the local tunnel endpoint, and the original address
      // is passed to buildLwdUrl as hostname.
      if ((tunnelEndpoint != null) && TunnelUtil.isTunnelHostname(destinationSettings.address)) {
         destinationAddress = tunnelEndpoint.getHost();
         destinationPort = getLocalTunnelPort(tunnelEndpoint);
         hostname = destinationSettings.address;
      } else {
         destinationAddress = destinationSettings.address;
         destinationPort = getDestinationPort(destinationSettings, compressionEnabled, encryptionEnabled);
      }

      return urlBuilder.buildLwdUrl(destinationAddress, destinationPort, hashUtil.withoutAlgo(destinationSettings.sha),
            compressionEnabled, encryptionEnabled, hostname);
   }

   protected int getLocalTunnelPort(URI tunnelEndpoint) {

      // Outside the onprem profile, the tunnel endpoint's own port is used; on onprem it is the
      // configured data port, falling back to 8049 if that is not a number.
      if (!environment.acceptsProfiles(Profiles.of("onprem"))) {
         return tunnelEndpoint.getPort();
      }

      try {
         return Integer.parseInt(tunnelDataPort);
      } catch (NumberFormatException e) {
         return 8049;
      }
   }

   /**
    * Example: encryption on with securePort 0 gives 44045; both flags off with plainPort 0 gives
    * 31031; compression alone throws.
    */
   protected int getDestinationPort(LwdSettings nextHop, boolean compressionEnabled, boolean encryptionEnabled) {

      if (encryptionEnabled) {
         return nextHop.securePort > 0 ? nextHop.securePort : LwdSettingsProvider.SECURE_LWD_PROXY_PORT;
      } else if (compressionEnabled) {
         throw new IllegalArgumentException("Compressed but unencrypted prots are not supported!");
      }

      return nextHop.plainPort > 0 ? nextHop.plainPort : LwdSettingsProvider.PLAIN_LWD_PORT;
   }

   /**
    * lwd URI of the local lwd address at plain port 31031, the last hop on the destination side.
    */
   protected String finalDestination() {
      try {
         URI endpoint = new URI("lwd", null, runtimeConfig.lwdIpAddress(), LwdSettingsProvider.PLAIN_LWD_PORT, null,
               null, null);
         return endpoint.toString();
      } catch (URISyntaxException e) {
         throw new RuntimeException(e);
      }
   }
}
