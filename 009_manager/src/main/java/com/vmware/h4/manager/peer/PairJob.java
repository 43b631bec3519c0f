/*
 * Pairs this manager with a remote manager site as a job. It stores a local peer record under a
 * fresh id and reaches the peer over a temporary tunnel. It then checks that pairing is allowed,
 * swaps site details and route groups, and finally cross-pairs replicators through
 * CrossPairingService. The exchangedRoutes flag links the try body to the finally block, which
 * undoes the temporary tunnel and local routes whenever the route exchange did not finish.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.peer.PeerPairDetails;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.exceptions.common.DuplicatePeerSitename;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.exceptions.common.RemotePairRequiredException;
import com.vmware.h4.exceptions.common.SitesNotAllowedException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerFactory;
import com.vmware.h4.manager.peer.client.ManagerPeerSettings;
import com.vmware.http.UriHelper;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PairJob extends BasePairJob implements Job<ManagerPeerInfo> {
   private static final Logger log = LoggerFactory.getLogger(PairJob.class);

   /**
    * Generated once per job and used as the local peer record key, the id sent in exchangeDetails
    * and the workflow id, so all three name the same pairing.
    */
   private final UUID id = UUID.randomUUID();

   public PairJob(UpdateSiteRequest peerRequest) {
      super(peerRequest);
   }

   @Override
   public ManagerPeerInfo execute(JobExecution<ManagerPeerInfo> jobExecution) {
      log.info("Pairing with {}", peerRequest);

      // The peer record exists before the peer is contacted. It is deleted on
      // SitesNotAllowedException, PermissionDeniedException or DuplicatePeerSitename and kept on
      // every other failure path.
      ManagerPeerInfo peerInfo = peerService.add(id, peerRequest);

      // Derived from the requested API URL; its group is dropped after the route exchange, or else
      // in finally.
      String temporaryTunnel = temporaryTunnel(peerRequest.apiUrl);
      jobExecution.onProgress(10);

      ManagerPeerSettings peerSettings = peerSettings(peerRequest.apiThumbprint, temporaryTunnel);
      // Stays false on every catch path, so finally always cleans up there.
      boolean exchangedRoutes = false;

      try (ManagerPeerClient peer = new ManagerPeerFactory(peerRepo).acquire(peerSettings)) {

         jobExecution.onProgress(20);

         checkPairingAllowed(peer);

         jobExecution.onProgress(25);

         // on a provider deployment, only read-write admins may pair with a V2V manager
         if (runtimeConfig.isProviderDeployment() &&
             !securityHolder.isReadWriteAdmin() &&
             peer.about().serviceType == ServiceType.V2V_MANAGER) {
            throw new PermissionDeniedException();
         }

         // The reply's site, endpoint, provider flag, tunnel certificate and remote id are written
         // to the peer record by update below.
         PeerPairDetails peerPairDetails = peer.exchangeDetails(new PeerPairDetails(
            runtimeConfig.localSite(),
            UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort()).toString(),
            runtimeConfig.isProviderDeployment(),
            null,
            id
         ));

         peerService.update(
            id,
            peerPairDetails.site,
            peerPairDetails.mgmtEndpoint,
            peerPairDetails.isProviderDeployment,
            peerPairDetails.tunnelCert,
            peerPairDetails.remoteId
         );

         jobExecution.onProgress(30);

         DestinationGroup remoteGroup = peer.exchangeRoutes(routeManager.destinationGroup());
         routeManager.removeTemporaryGroup(temporaryTunnel);

         try (TNexusClient tunnel = tunnelConnector.acquire()) {
            // Looks the record up again so remoteGroup sees the fields written by update.
            routeManager.remoteGroup(remoteGroup, peerRepo.findById(id), tunnel);
         }

         exchangedRoutes = true;
         jobExecution.onProgress(40);

      } catch (RemoteAuthenticationFailureException e) {
         log.debug("Pair from the other side is required.");

         jobExecution.onWarning(
            new RemotePairRequiredException(peerRequest.apiUrl),
            null
         );

         // Returns the record as add created it and skips cross-pairing; finally still removes the
         // temporary routes.
         return peerInfo;

      } catch (SitesNotAllowedException e) {
         log.debug("Pair not allowed to {}.", peerRequest);
         peerService.delete(id);

         throw e;

      } catch (PermissionDeniedException e) {
         log.debug("Lack permissions to pair to {}.", peerRequest);
         peerService.delete(id);

         throw e;

      } catch (DuplicatePeerSitename e) {
         peerService.delete(id);

         throw e;

      } catch (Exception e) {
         log.warn("Unexpected exception while connecting to " + peerRequest, e);

         // Any other failure keeps the peer record; the specific catches above match first because
         // they come earlier.
         throw new RuntimeException(e);

      } finally {
         // Runs on every exit, including the early return; local routes are reset only when
         // tunneling is enabled.
         if (!exchangedRoutes) {
            routeManager.removeTemporaryGroup(temporaryTunnel);
            if (runtimeConfig.isTunnelingEnabled()) {
               try (TNexusClient tunnel = tunnelConnector.acquire()) {
                  routeManager.resetLocalRoutes(tunnel);
               }
            }
         }
      }

      // Reached only after a full route exchange, since every catch returns or throws; crossPair
      // reports its failures as job warnings instead of throwing.
      crossPairingService.crossPair(jobExecution, id);

      return peerRepo.findById(id);
   }

   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("pair", "site", id.toString(), peerRequest.apiUrl);
   }
}
