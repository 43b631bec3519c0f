/*
 * Answers diagnostic requests for the replicator: it reports identity and version, replies to
 * health pings from managers, and probes each backing dependency. Each check method uses one
 * dependency and makes a single cheap call. It returns null on success, or an ApiError built by
 * the inherited convertToApiError on failure. A ping authenticated by a known manager's client
 * certificate also updates that manager's stored communication state.
 */
package com.vmware.h4.replicator.diagnostics;

import com.vmware.exception.CommunicationException;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.diagnostics.BaseDiagnosticsService;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.replicator.api.diagnostics.ReplicatorConnectionHealth;
import com.vmware.h4.replicator.api.exceptions.FailedToEstablishH4dmConnection;
import com.vmware.h4.replicator.api.exceptions.FailedToEstablishHbrConnection;
import com.vmware.h4.replicator.api.exceptions.FailedToEstablishLwdProxyConnection;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.h4dm.DataMoverConnector;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.h4.replicator.lwdproxy.LwdproxyClient;
import com.vmware.h4.replicator.lwdproxy.LwdproxyConnector;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.version.ProductVersion;
import com.vmware.h4dm.client.DataMoverClient;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationToken;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.vc.VcConnection;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class DiagnosticsService extends BaseDiagnosticsService {

   private static final Logger log = LoggerFactory.getLogger(DiagnosticsService.class);
   public static final String PRODUCT_NAME = "VMware Cloud Director Availability Replicator Service";

   @Autowired
   protected ManagerRepo managerRepo;

   @Autowired
   protected PeerStateRepo managerStateRepo;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected LwdproxyConnector lwdproxyConnector;

   @Autowired
   protected HbrConnector hbrConnector;

   @Autowired
   protected DataMoverConnector dataMoverConnector;

   @Autowired
   protected Environment env;

   public AboutInfo aboutInfo() {
      // The service type depends on the active Spring profile: with the onprem profile it reports
      // ONPREM_REPLICATOR, otherwise REPLICATOR.
      return new AboutInfo(env.acceptsProfiles(Profiles.of("onprem")) ? ServiceType.ONPREM_REPLICATOR : ServiceType.REPLICATOR,
            PRODUCT_NAME,
            runtimeConfig.instanceUuid().toString(),
            ProductVersion.FULL_VERSION,
            ProductVersion.BUILD_TIMESTAMP);
   }

   public ReplicatorConnectionHealth checkHealth() {
      Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      log.debug("Received ping from client {}", auth);
      // Only callers authenticated by client certificate can be matched to a manager; any other
      // authentication gets the anonymous reply at the end.
      if (auth instanceof ClientCertAuthenticationToken) {
         ClientCertAuthenticationToken token = (ClientCertAuthenticationToken) auth;
         X509Certificate peerCert = (X509Certificate) token.getCredentials();
         ManagerPeer managerPeer = managerRepo.findPeer(peerCert);
         if (managerPeer != null ) {
            log.debug("Received ping from manager {}", managerPeer.id);
            // A ping arriving from this manager shows that incoming communication works, so the
            // manager's recorded incoming error is cleared before replying.
            managerStateRepo.setIncomingCommError(managerPeer.id, Optional.empty());
            // The reply echoes the outgoing error recorded for this manager, telling it whether
            // this side can reach it.
            return new ReplicatorConnectionHealth(runtimeConfig.getRuntimeId(),
                  new ApiOptional<>(managerStateRepo.getState(managerPeer.id).outgoingCommError),
                  "application/vnd.vmware.h4-v4.7+json;charset=UTF-8",
                  getDataEndpointUri());
         } else {
            log.warn("Client was not recognized as a known manager!");
         }
      }
      // Unknown or non-certificate callers get the same reply without any communication error.
      return new ReplicatorConnectionHealth(runtimeConfig.getRuntimeId(),
            ApiOptional.empty(),
            "application/vnd.vmware.h4-v4.7+json;charset=UTF-8",
            getDataEndpointUri());
   }

   public ApiError checkDbConnectivity() {
      try {
         // The lookup result is ignored; the random id only forces a real query, so any exception
         // means the database could not be used.
         managerRepo.findById(UUID.randomUUID());
         return null;
      } catch (Exception e) {
         log.warn("Unable to connect to the database", e);
         return convertToApiError(e);
      }
   }

   public ApiError checkVcConnectivity(final UUID managerId, final String vcId) {
      // Try-with-resources closes the monitoring connection after the probe; fetching the session
      // manager shows that the connection and credentials work.
      try (VcConnection vcConnection = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         vcConnection.getSessionManager();
         return null;
      } catch (Exception e) {
         log.warn("Unable to connect to vc {} with manager {}'s credentials", vcId, managerId, e);
         return convertToApiError(e);
      }
   }

   public ApiError checkLwdConnectivity() {
      try (LwdproxyClient client = lwdproxyConnector.acquire()) {
         client.getUptime();
         return null;
      } catch (CommunicationException e) {
         return convertToApiError(new FailedToEstablishLwdProxyConnection());
      } catch (Exception e) {
         return convertToApiError(e);
      }
   }

   public ApiError checkHbrConnectivity() {
      try (VlsiConnection connection = hbrConnector.acquire()) {
         // The stub targets the HbrServer object, and getServerDetails serves only as a round
         // trip.
         ReplicationManager mgr = connection.createStub(ReplicationManager.class, "HbrServer");

         mgr.getServerDetails();
         return null;
      } catch (Exception e) {
         // Every failure, whatever its cause, becomes the same hbr connection error, and the
         // original exception is neither logged nor passed on.
         return convertToApiError(new FailedToEstablishHbrConnection());
      }
   }

   public ApiError checkH4dmConnectivity() {
      try (DataMoverClient connection = dataMoverConnector.acquire()) {
         connection.aboutInfo();
         return null;
      } catch (Exception e) {
         // As with hbr, any failure is replaced by a single data mover connection error.
         return convertToApiError(new FailedToEstablishH4dmConnection());
      }
   }

   private String getDataEndpointUri() {
      try {
         return new URI("lwd", null, runtimeConfig.lwdIpAddress(), LwdSettingsProvider.SECURE_LWD_PROXY_PORT, null, null, null).toString();
      } catch (Exception e) {
         // A URI failure is logged only at trace level and yields null, so health replies then
         // carry no data endpoint.
         log.trace("Unable to create lwd URI... using defaults...", e);
         return null;
      }
   }

}
