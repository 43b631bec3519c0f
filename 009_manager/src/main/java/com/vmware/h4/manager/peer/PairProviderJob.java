/*
 * Pairs this manager with a provider site by filling in the hooks of BaseProviderPairJob, with a
 * random id passed to the base class. begin stores the local peer record and callPeer sends this
 * site's details. onFail undoes the pairing on both sides.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.common.peer.OnpremPairDetails;
import com.vmware.h4.common.peer.PeerPairDetails;
import com.vmware.h4.common.peer.ProviderSiteRequest;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.manager.client.ManagerFactory;
import com.vmware.h4.manager.peer.client.ManagerPeerSettings;
import com.vmware.http.UriHelper;
import com.vmware.tnexus.client.TNexusClient;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PairProviderJob extends BaseProviderPairJob {
   private static final Logger log = LoggerFactory.getLogger(PairProviderJob.class);

   public PairProviderJob(ProviderSiteRequest peerRequest) {
      super(UUID.randomUUID(), peerRequest);
   }

   @Override
   protected void begin() {
      log.info("Pairing with {}", request);

      peerService.add(id, request);
   }

   @Override
   protected PeerPairDetails callPeer(ManagerClient peer) {
      // Sends the site name, public management URL, tunnel certificate, requested description and
      // this manager's SHA-256 thumbprint, and returns the reply unchanged.
      return peer.exchangeOnpremPairDetails(new OnpremPairDetails(
         runtimeConfig.localSite(),
         UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort()).toString(),
         runtimeConfig.tunnelCertificate(),
         request.description,
         runtimeConfig.getLocalSha256Thumbprint()
      ));
   }

   /**
    * Cleans up in order: remote removal over a temporary tunnel, then local record deletion, then
    * a local route reset. Failing to build the tunnel or to reach the remote is only logged, so
    * local cleanup still runs.
    */
   public void onFail(Exception e) {
      String temporaryTunnel = null;
      try {
         temporaryTunnel = temporaryTunnel(request.apiUrl);
      } catch (Exception ee) {
         log.warn("Couldn't create temporary tunnel.", ee);
      }

      if (temporaryTunnel != null) {
         ManagerPeerSettings peerSettings = getCredentialsPeerSettings(temporaryTunnel);

         try (ManagerClient peer = (ManagerClient) new ManagerFactory().acquire(peerSettings)) {
            // remove this site from the remote side
            peer.removeSite(peerRepo.findRemoteIdById(id));
         } catch (Exception ee) {
            log.warn("Couldn't remove ourselves from the remote site.", ee);
         } finally {
            // Removed whether or not the remote call succeeded.
            routeManager.removeTemporaryGroup(temporaryTunnel);
         }
      }

      peerService.delete(id);

      try (TNexusClient tunnel = tunnelConnector.acquire()) {
         routeManager.resetLocalRoutes(tunnel);
      }
   }

   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("pair", "site", id.toString(), peerRequest.apiUrl);
   }
}
