/*
 * Boots the manager, sets up its local site, and optionally pairs it with another manager, all
 * under SystemSession scopes. When a peer URL is given, pair registers the peer under a new random
 * id and reaches the peer's API through a temporary tunnel route group. It then trades details and
 * route groups with the peer over a ManagerPeerClient and swaps the temporary group for the remote
 * one. Last, it runs cross pairing for the same id. The order matters: the peer row must be
 * updated with the peer's details before remoteGroup and the final lookup read it back by id.
 */
package com.vmware.h4.manager;

import com.vmware.h4.common.peer.PeerPairDetails;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.CrossPairingService;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerFactory;
import com.vmware.h4.manager.peer.client.ManagerPeerSettings;
import com.vmware.h4.manager.services.ConfigService;
import com.vmware.h4.manager.services.PeerReplicatorSyncService;
import com.vmware.h4.manager.services.PeerService;
import com.vmware.h4.manager.services.tunnel.RouteManager;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.UUID;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A manager of ManagerServiceTest's peer sites, started behind its tunnel in a folder of its own (-cp the test class
 * path, or -Dloader.path=010_manager/target/test-classes with 010's jar): it starts Application and configures its
 * site (-Dpeer.site) as ConfigController does after its licence check, unless one is configured, then prints "site
 * configured". With -Dpeer.url and -Dpeer.thumbprint it then waits for a line on its input and pairs with that
 * manager as PairJob does after its licence check (BasePairJob.checkPairingAllowed): details and routes over a
 * temporary tunnel group, then the replicators' cross pairing; it prints "paired" and the peer's site.
 */
public class PeerManagerMain {
   public static void main(String[] args) throws Exception {
      // main does not close this context, so the manager keeps serving after the pairing step
      // returns.
      ConfigurableApplicationContext context = SpringApplication.run(Application.class, args);
      if (!context.getBean(RuntimeConfig.class).isLocalSiteConfigured()) {
         // Runs only when no local site is stored yet, so a restart in the same folder keeps the
         // existing site; the session is closed as soon as configureSite returns.
         try (SystemSession system = new SystemSession()) {
            context.getBean(ConfigService.class).configureSite(System.getProperty("peer.site"));
         }
      }
      // Printed whether the site was configured just now or already existed.
      System.out.println("site configured");
      if (System.getProperty("peer.url") == null) {
         return;
      }
      // Blocks until one line or end of input arrives; the text read is discarded and only serves
      // as the go signal.
      new BufferedReader(new InputStreamReader(System.in)).readLine();
      try (SystemSession system = new SystemSession()) {
         // Any exception from pair is caught, so main prints the stack trace and a "pairing
         // failed" line and still returns normally.
         System.out.println("paired " + pair(context, new UpdateSiteRequest(System.getProperty("peer.url"),
               System.getProperty("peer.thumbprint"), "peer manager")));
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("pairing failed: " + e);
      }
   }

   /**
    * Returns the peer's site as PeerRepo holds it after the update and cross pairing, not the site
    * sent in the request.
    */
   static String pair(ConfigurableApplicationContext context, UpdateSiteRequest request) {
      RuntimeConfig runtimeConfig = context.getBean(RuntimeConfig.class);
      PeerRepo peerRepo = context.getBean(PeerRepo.class);
      PeerService peerService = context.getBean(PeerService.class);
      RouteManager routeManager = context.getBean(RouteManager.class);
      TunnelConnector tunnelConnector = context.getBean(TunnelConnector.class);
      // The random id keys the peer row and is also sent to the peer inside the local details.
      UUID id = UUID.randomUUID();
      peerService.add(id, request);
      URL peerApiUrl = UriHelper.mkUrl(request.apiUrl);
      String temporaryTunnel;
      // The tunnel client is closed when the block ends; only the returned group name is kept, for
      // the peer settings and its later removal.
      try (TNexusClient tunnel = tunnelConnector.acquire()) {
         temporaryTunnel = routeManager.temporaryGroup(peerApiUrl.getHost(), peerApiUrl.getPort(), tunnel);
      }
      // The connection goes through the temporary group. It presents the clientCertificate bean
      // and accepts only a server certificate matching request.apiThumbprint, with hostname checks
      // turned off.
      ManagerPeerSettings settings = new ManagerPeerSettings(runtimeConfig.getTunnelEndpoint(), 25000, 1, temporaryTunnel,
            new NoopHostnameVerifier(), context.getBean("clientCertificate", ClientCertificate.class),
            new ShaTrustManager(request.apiThumbprint, context.getBean(HashUtil.class)), null, null, request.apiUrl, null);
      try (ManagerPeerClient peer = new ManagerPeerFactory(peerRepo).acquire(settings)) {
         // The management URL is built from the public address and port; the peer's reply then
         // overwrites the row added by peerService.add.
         PeerPairDetails details = peer.exchangeDetails(new PeerPairDetails(runtimeConfig.localSite(),
               UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort()).toString(),
               runtimeConfig.isProviderDeployment(), null, id));
         peerService.update(id, details.site, details.mgmtEndpoint, details.isProviderDeployment, details.tunnelCert,
               details.remoteId);
         // Routes are exchanged while the temporary group still carries this connection; only
         // after that is it removed and replaced by the group built from the peer's reply.
         var remoteGroup = peer.exchangeRoutes(routeManager.destinationGroup());
         routeManager.removeTemporaryGroup(temporaryTunnel);
         try (TNexusClient tunnel = tunnelConnector.acquire()) {
            // findById reads the row updated above, so the update must come before this call.
            routeManager.remoteGroup(remoteGroup, peerRepo.findById(id), tunnel);
         }
      }
      // Cross pairing runs after the peer client is closed; only onWarning is overridden, to print
      // each warning with its cause.
      context.getBean(CrossPairingService.class).crossPair(new PeerReplicatorSyncService.NoopJobExecution() {
         @Override
         public void onWarning(Exception error, Exception cause) {
            System.out.println("warning: " + error + " (" + cause + ")");
         }
      }, id);
      return peerRepo.findById(id).site;
   }
}
