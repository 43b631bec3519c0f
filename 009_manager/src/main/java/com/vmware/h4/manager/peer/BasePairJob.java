/*
 * Shared groundwork for manager-to-manager pairing jobs: subclasses get the injected services plus
 * helpers that open a temporary tunnel route to the peer API host, build connection settings for
 * it, and check that pairing is permitted. The order of use is temporaryTunnel first, then
 * peerSettings with the returned group name, then checkPairingAllowed on a client built from those
 * settings. The request given to the constructor is kept for the job's lifetime and supplies the
 * peer API URL to peerSettings.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.SitesNotAllowedException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.job.SuspendableJob;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.manager.peer.client.ManagerPeerSettings;
import com.vmware.h4.manager.services.PeerService;
import com.vmware.h4.manager.services.tunnel.RouteManager;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BasePairJob extends SuspendableJob implements Job<ManagerPeerInfo> {
   private final static Logger log = LoggerFactory.getLogger(BasePairJob.class);

   @Autowired
   protected PeerService peerService;
   @Autowired
   protected PeerRepo peerRepo;
   @Autowired
   protected RouteManager routeManager;
   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected HashUtil hashUtil;
   @Autowired
   protected ClientCertificate clientCertificate;
   @Autowired
   protected ManagerPeerConnector managerPeerConnector;
   @Autowired
   protected CrossPairingService crossPairingService;

   @Autowired
   protected TunnelConnector tunnelConnector;

   protected final UpdateSiteRequest peerRequest;

   public BasePairJob(UpdateSiteRequest peerRequest) {
      this.peerRequest = peerRequest;
   }

   /**
    * Creates a temporary route group to the peer API host (port 443 if none is given).
    *
    * @return The tunnel group.
    */
   protected String temporaryTunnel(String apiUrl) {
      // URL.getPort returns -1 when the URL has no explicit port, which is why the code falls back
      // to 443.
      URL peerApiUrl = UriHelper.mkUrl(apiUrl);
      int port = peerApiUrl.getPort();
      // The tunnel client is needed only to register the group and is closed on return. The group
      // outlives the client and has to be removed later with removeTemporaryGroup.
      try (TNexusClient tunnel = tunnelConnector.acquire()) {
         return routeManager.temporaryGroup(peerApiUrl.getHost(), port > 0 ? port : 443, tunnel);
      }
   }

   /**
    * Trust rests on the certificate thumbprint alone: hostname checks are off and ShaTrustManager
    * checks the peer against the given thumbprint. Traffic goes through the local tunnel endpoint
    * using the temporary group. No authenticator is set here, so callers add one with
    * withAuthenticator. The arguments are positional.
    */
   protected ManagerPeerSettings peerSettings(String peerThumbprint, String temporaryTunnel) {
      return new ManagerPeerSettings(runtimeConfig.getTunnelEndpoint(),
            25000,
            1,
            temporaryTunnel,
            new NoopHostnameVerifier(),
            clientCertificate,
            new ShaTrustManager(peerThumbprint, hashUtil),
            null,
            null,
            peerRequest.apiUrl,
            null);
   }

   /**
    * Fails before any peer call when the runtime is not V2V. Otherwise at least one side must be
    * allowed; because of the short-circuit, the peer is asked only when the local site is not
    * allowed.
    */
   protected void checkPairingAllowed(ManagerClient peer) {
      if (!runtimeConfig.isV2V()) {
         throw new SitesNotAllowedException();
      }
      if (runtimeConfig.isSiteAllowed() || peer.isSiteAllowed().isAllowed) {
         log.debug("Local and/or peer sites are allowed to pair/repair");
      } else {
         log.error("Both V2V sites are not allowed to pair/repair.");
         throw new SitesNotAllowedException();
      }
   }
}
