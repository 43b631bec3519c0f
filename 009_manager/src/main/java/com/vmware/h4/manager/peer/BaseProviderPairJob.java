/*
 * Pairs with a provider peer site as a two-phase job. Phase one opens a temporary tunnel, connects
 * with SSO credentials, checks that pairing is allowed, lets the subclass call the peer through
 * callPeer, and stores the returned site details with peerService.update. Phase two reconnects
 * with the client certificate instead, exchanges tunnel destination groups and registers the
 * peer's group. Cross pairing then runs and the stored peer is returned. Subclasses supply begin,
 * which runs first, and callPeer.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.common.peer.PeerPairDetails;
import com.vmware.h4.common.peer.ProviderSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.exceptions.common.CannotPairToRemoteSiteException;
import com.vmware.h4.exceptions.common.DuplicatePeerCertificate;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.exceptions.common.RemoteSiteDuplicatePeerCertificate;
import com.vmware.h4.exceptions.common.SitesNotAllowedException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.manager.client.ManagerFactory;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerFactory;
import com.vmware.h4.manager.peer.client.ManagerPeerSettings;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.spring.security.creds.SsoCredentialsAuthenticator;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseProviderPairJob extends BasePairJob
      implements Job<ManagerPeerInfo>, JobListener<ManagerPeerInfo> {
   private final static Logger log = LoggerFactory.getLogger(BaseProviderPairJob.class);

   /**
    * Key of the peer record that peerService.update writes and peerRepo.findById reads back.
    */
   protected final UUID id;
   /**
    * The same object as the superclass peerRequest, kept with its provider type for the URL,
    * thumbprint and SSO credentials.
    */
   protected final ProviderSiteRequest request;

   @Autowired
   protected ReplicationRepo replicationRepo;

   public BaseProviderPairJob(UUID id, ProviderSiteRequest peerRequest) {
      super(peerRequest);
      this.id = id;
      this.request = peerRequest;
   }

   /**
    * Hook that execute runs before any network work.
    */
   protected abstract void begin();

   /**
    * Called with an SSO-authenticated client once checkPairingAllowed passes; the result becomes
    * the peer's stored site details.
    */
   protected abstract PeerPairDetails callPeer(ManagerClient peer);

   @Override
   public ManagerPeerInfo execute(JobExecution<ManagerPeerInfo> jobExecution) {
      begin();
      String temporaryTunnel = temporaryTunnel(request.apiUrl);
      // Progress reaches 10 once the route exists and 20 after phase one.
      jobExecution.onProgress(10);
      ManagerPeerSettings peerSettings = getCredentialsPeerSettings(temporaryTunnel);
      // Records whether the temporary group must survive into phase two: the finally below removes
      // it only when phase one did not finish.
      boolean firstPhaseDone = false;
      try (ManagerClient peer = new ManagerFactory().acquire(peerSettings)) {
         checkPairingAllowed(peer);
         PeerPairDetails peerDetails = callPeer(peer);
         peerService.update(id,
               peerDetails.site,
               peerDetails.mgmtEndpoint,
               peerDetails.isProviderDeployment,
               peerDetails.tunnelCert,
               peerDetails.remoteId);
         jobExecution.onProgress(20);
         firstPhaseDone = true;
      } catch (DuplicatePeerCertificate e) {
         log.error("Our cert is already present in the peer site.");
         throw new RemoteSiteDuplicatePeerCertificate(e.thumbprint);
      } catch (NotAuthenticatedException e) {
         log.error("Could not authenticate into the peer site.");
         throw new RemoteAuthenticationFailureException();
      } catch (SitesNotAllowedException e) {
         throw e;
      } catch (Exception e) {
         log.error("Unexpected exception while connecting to " + request, e);
         throw new CannotPairToRemoteSiteException(request.apiUrl);
      } finally {
         if (!firstPhaseDone) {
            routeManager.removeTemporaryGroup(temporaryTunnel);
         }
      }
      // Create an unauthenticated peer client using our client certificate, exchange routes and set them in the tunnel for the remote destination group
      peerSettings = peerSettings.withAuthenticator(null).withClientCertificate(clientCertificate);
      // Phase two reuses the temporary group, and this finally removes it whether or not the
      // exchange succeeds.
      try (ManagerPeerClient peer = new ManagerPeerFactory(peerRepo).acquire(peerSettings)) {
         // Sends our destination group, receives the peer's, and registers that group against the
         // stored peer record.
         DestinationGroup remoteGroup = peer.exchangeRoutes(routeManager.destinationGroup());
         try (TNexusClient tunnel = tunnelConnector.acquire()) {
            routeManager.remoteGroup(remoteGroup, peerRepo.findById(id), tunnel);
         }
      } finally {
         routeManager.removeTemporaryGroup(temporaryTunnel);
      }
      // Cross pairing starts only after remote routes are registered and the temporary group is
      // removed; its exceptions propagate to the job.
      crossPairingService.crossPair(jobExecution, id);
      // Reads the record again so the result reflects peerService.update and any changes made by
      // cross pairing.
      return peerRepo.findById(id);
   }

   /**
    * Phase-one settings trust the thumbprint from the request and authenticate with the SSO user
    * and password, with no client certificate. Phase two reverses both.
    */
   protected ManagerPeerSettings getCredentialsPeerSettings(String temporaryTunnel) {
      return peerSettings(request.apiThumbprint, temporaryTunnel)
            .withAuthenticator(new SsoCredentialsAuthenticator(request.ssoCredentials.ssoUser,
                  request.ssoCredentials.ssoPassword,
                  null))
            .withClientCertificate(null);
   }
}
