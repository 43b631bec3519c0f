package com.vmware.h4.replicator.services;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.exceptions.common.InvalidCredentialsException;
import com.vmware.h4.manager.api.PairReplicatorRequest;
import com.vmware.h4.manager.api.PairReplicatorResponse;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.manager.client.ManagerFactory;
import com.vmware.h4.manager.client.ManagerSettings;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;
import com.vmware.h4.replicator.api.ManagerDetails;
import com.vmware.h4.replicator.api.exceptions.ManagerHasRegisteredAutonomousEdgesException;
import com.vmware.h4.replicator.api.exceptions.ManagerHasReplicationsException;
import com.vmware.h4.replicator.api.exceptions.ManagerNotFoundException;
import com.vmware.h4.replicator.api.exceptions.ReplicatorHasReplicationsException;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.repo.PlacementRepo;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.services.onprem.CloudRepo;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.h4.replicator.util.UrlBuilder;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.util.HashUtil;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.client.vc.CredentialsVcAuth;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Service for the management of the peer managers.
 */
@Service
public class ManagerService {
   private static final Logger log = LoggerFactory.getLogger(ManagerService.class);
   private final UUID UNKNOWN_MANAGER = UUID.fromString("00000000-0000-0000-0000-000000000000");

   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil hashUtil;

   @Autowired
   protected UrlBuilder urlBuilder;

   @Autowired
   protected ManagerRepo managerRepo;

   @Autowired
   protected LwdSettingsProvider lwdSettingsProvider;

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   @Autowired
   protected SourceReplicationRepo sourceReplicationRepo;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected LwdSettingsRepo lwdSettingsRepo;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected PeerStateRepo stateRepo;

   @Autowired
   protected SecretKeeper secretKeeper;

   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected PlacementRepo placementRepo;

   /**
    * This bean is optional; it is used only in remove, and only when the onprem profile is active.
    */
   @Autowired(required = false)
   protected CloudRepo cloudRepo;

   @Autowired
   protected Environment environment;

   @Autowired
   @Qualifier("vcTemplate")
   protected VlsiSettings vcTemplate;

   @Autowired
   protected AllowedVcentersService allowedVcenters;

   @Autowired protected TransactionTemplate transactionTemplate;

   /**
    * Returns the sanitized peer managers that have no owner.
    */
   public List<ManagerPeer> listManagers() {
      return managerRepo.findByOwner(null)
              .stream()
              .map(m -> m.sanitized())
              .collect(Collectors.toList());
   }

   /**
    * Connects current manager to another (added manually), making these two managers "peers"
    * @param request Details about the retrieved manager
    * @return the added manager
    */
   public ManagerPeer additionalManager(AdditionalManagerRequest request) {
      // If the call is from peer, then we continue connecting, otherwise abort process
      ManagerPeer callingManager = managerRepo.findById(securityHolder.getManagerId())
              .orElseThrow(PermissionDeniedException::new);
      // The caller's password is decrypted because the vCenter login check needs the plain value.
      // It is encrypted again before a new peer is stored.
      ManagerDetails managerDetails = new ManagerDetails(
              request.apiUrl, request.apiThumbprint, request.pairingCookie, callingManager.localUser, secretKeeper.decrypt(callingManager.localPassword));
      ManagerPeer peerManager = registerManager(managerDetails);
      return peerManager;
   }

   /**
    * Updates the stored details of the given manager and pairs this replicator with it again.
    *
    * @param managerId id of the manager to update
    * @param managerDetails the new manager details
    * @param user the requesting user
    * @return the updated manager
    */
   public ManagerPeer updateManagerAndRepair(String managerId, ManagerDetails managerDetails, String user) {
      // Details are stored before re-pairing. The re-pair looks the peer up by the id the manager
      // returns and fails with ManagerNotFoundException if that id is not stored.
      updateManagerDetails(managerId, managerDetails, user);
      return registerOrUpdateManager(managerDetails, false);
   }

   /**
    * Connects current manager to another (accessible remotely), making these two managers "peers"
    * @param managerDetails       Details about the remote manager (api url, cert thumbrpint)
    * @return the added manager
    */
   public ManagerPeer registerManager(ManagerDetails managerDetails) {
      return registerOrUpdateManager(managerDetails, true);
   }

   private ManagerPeer registerOrUpdateManager(ManagerDetails managerDetails, boolean newManager) {
      log.debug("Registering to manager {}", managerDetails.sanitized());

      // A blank cookie is rejected before any vCenter or manager call is made.
      if (StringUtils.isBlank(managerDetails.pairingCookie)) {
         throw new BadUserInput("pairingCookie", managerDetails.pairingCookie);
      }

      // The local credentials must open a session on at least one allowed vCenter before pairing,
      // or registration stops with nothing stored.
      checkVcConnectivity(managerDetails);

      // Only the API URL and thumbprint are known before pairing; the manager's id, description
      // and owner come from the pair response.
      ManagerSettings settings = managerConnector.toSettings(new ManagerPeer(UNKNOWN_MANAGER, null,
              managerDetails.apiThumbprint, null, managerDetails.apiUrl, null, null, null, false))
              .withTimeout(25000);

      PairReplicatorResponse pairResponse;
      try (ManagerClient client = new ManagerFactory().acquire(settings)) {
         pairResponse = client.pairReplicator(
                 managerDetails.pairingCookie,
                 new PairReplicatorRequest(
                         runtimeConfig.instanceUuid(),
                         urlBuilder.buildManagementUrl().toString(),
                         urlBuilder.buildPublicManagementUrl().toString(),
                         lwdSettingsProvider.getLwdSettings()));
      }

      ManagerPeer peer;
      if (newManager) {
         // isLocal is true only outside the onprem profile and only for the first manager stored.
         // findAll runs before add, so a later registration is never local.
         peer = new ManagerPeer(
                 pairResponse.managerId,
                 pairResponse.description,
                 hashUtil.parseSha(managerDetails.apiThumbprint),
                 pairResponse.owner,
                 managerDetails.apiUrl,
                 managerDetails.localUser,
                 secretKeeper.encrypt(managerDetails.localPassword),
                 null,
                 !environment.acceptsProfiles(Profiles.of("onprem")) && managerRepo.findAll().isEmpty());
         managerRepo.add(peer);
      } else {
         // On update the stored record is returned as is, because updateManagerDetails already
         // wrote the new details. Pairing must report an id that is already stored.
         peer = managerRepo.findById(pairResponse.managerId).orElseThrow(() -> new ManagerNotFoundException(pairResponse.managerId.toString()));
      }

      // A second client, built from the stored peer's settings, reads the API version. Only the
      // returned copy carries it; the stored peer keeps null in that field.
      try (ManagerPeerClient client = new ManagerPeerFactory(managerRepo).acquire(managerConnector.toSettings(peer))) {
         return new ManagerPeer(peer.id, peer.description, peer.certThumbprint, peer.owner, peer.apiUrl, peer.localUser, peer.localPassword, client.apiVersion, peer.isLocal);
      }
   }

   /**
    * should ignore vcs not listed in allowedVcs setting
    * @param managerDetails details holding the local credentials to check
    */
   private void checkVcConnectivity(ManagerDetails managerDetails) {
      SsoInfo ssoInfo = runtimeConfig.ssoInfo();
      // Without a lookup service gateway or SSO info the check is skipped with a warning, and
      // pairing proceeds.
      if(runtimeConfig.lsGateway() != null && ssoInfo != null) {
         List<ServiceEndpoint> vcs;
         try {
            vcs = runtimeConfig.lsGateway().findAllVcs(allowedVcenters::isAllowed);
         } catch(Exception e) {
            // log a warning and proceed
            log.warn("Cannot find VC endpoints", e);
            return;
         }
         RuntimeException lastException = null;
         boolean areCredentialsValid = true;
         // The first vCenter that opens a session ends the check successfully. If every vCenter
         // fails, InvalidCredentialsException is thrown when any failure was caused by
         // InvalidLogin; otherwise the last failure is rethrown.
         for(ServiceEndpoint vc : vcs) {
            VlsiSettings settings = vcTemplate
               .updateFrom(vc)
               .setAuthenticator(new CredentialsVcAuth(
                  managerDetails.localUser,
                  managerDetails.localPassword,
                  "en"));
            try(VcConnection vcConnection = vcConnector.acquire(settings)) {
               vcConnection.getSessionManager();
               return;
            } catch(RuntimeException e) {
               lastException = e;
               if(e.getCause() != null && e.getCause() instanceof InvalidLogin) {
                  areCredentialsValid = false;
               }
            }
         }
         if(!areCredentialsValid) {
            throw new InvalidCredentialsException();
         }
         if(lastException == null) {
            throw new IllegalStateException("No allowed vCenter found to check connectivity");
         }
         throw lastException;
      } else {
         log.warn("Can't check vc connectivity, lookup service address not configured");
      }
   }

   public void remove(UUID managerId, String currentUser) {
      remove(managerId, currentUser, false);
   }
   /**
    * Removes a manager.
    *
    * @param managerId id of the manager
    * @param currentUser the requesting user
    * @param validateOutgoingReplications if true, refuse delete if there are outgoing replications.
    * This needs to be the case when removing a remote replicator.
    */
   public void remove(UUID managerId, String currentUser, boolean validateOutgoingReplications) {
      log.debug("User requested to delete manager with id {}", managerId);
      try {
         Optional<ManagerPeer> manager = managerRepo.findById(managerId);
         if (!manager.isPresent()) {
            throw new ManagerNotFoundException(managerId.toString());
         }

         //when removing a remote replicator outgoing replications need to be checked
         if (validateOutgoingReplications && !sourceReplicationRepo.findAll().isEmpty()) {
            throw new ReplicatorHasReplicationsException(managerId.toString());
         }

         // Placements, the onprem cloud record and the manager row are deleted in one transaction.
         // A constraint violation therefore rolls back all three before the catch below translates
         // it.
         transactionTemplate.execute(ts -> {
            placementRepo.deletePlacementByManagerId(managerId);
            if(environment.acceptsProfiles(Profiles.of("onprem"))) {
               cloudRepo.delete(managerId);
            }
            managerRepo.remove(managerId);
            return null;
         });

         // The cached connection and health state are dropped only after the transaction commits.
         managerConnector.evict(manager.get());
         stateRepo.removePeerConnectionHealth(managerId);
         log.debug("User {} removed manager {}", currentUser, managerId);
      } catch (DataIntegrityViolationException e) {
         // the violated constraint tells whether autonomous edges or replications still reference the manager
         if("ae_manager_id".equals(((ConstraintViolationException)e.getCause()).getConstraintName())) {
            throw new ManagerHasRegisteredAutonomousEdgesException(managerId.toString());
         } else {
            throw new ManagerHasReplicationsException(managerId.toString());
         }
      } catch (EmptyResultDataAccessException e) {
         // The row was already gone when deleted; this is reported the same as a missing manager.
         throw new ManagerNotFoundException(managerId.toString());
      } catch (ObjectOptimisticLockingFailureException e) {
         // The row changed concurrently during delete; this is reported the same as a missing
         // manager.
         throw new ManagerNotFoundException(managerId.toString());
      }
   }

   public void updateManagerDetails(String managerId, ManagerDetails managerDetails, String user) {
      // A malformed id fails with BadUserInput before anything is logged or changed.
      UUID managerUUID = createUUID(managerId, "managerId");

      log.info("{} requested to updated the certificate of manager {} to {}", user, managerId, managerDetails.sanitized());
      // A null password stays null instead of being encrypted.
      String encryptedPassword = managerDetails.localPassword != null ? secretKeeper.encrypt(managerDetails.localPassword) : null;
      ManagerDetails encryptedDetails = new ManagerDetails(managerDetails.apiUrl, managerDetails.apiThumbprint, managerDetails.localUser, encryptedPassword);
      
      // The health entry is cleared before the stored details change.
      stateRepo.removePeerConnectionHealth(managerUUID);
      managerRepo.updateManagerDetails(managerUUID, encryptedDetails);
      
      // in case certificate thumbprint has changed, old connection to manager with old thumbprint should be re-established
      managerConnector.evict(managerRepo.findById(managerUUID).get());
   }

   public void remotePeerLwdSettingsChanged(LwdSettings lwdSettings) {
      if (!lwdSettingsRepo.put(lwdSettings.replicatorId, lwdSettings)) {
         managerConnector.resetLwdproxyState();
      }
   }

   /**
    * Verify that the manager associated manager can be used to perform privileged operations on this
    * replicator via its API. This means that the associated manager should be the local one. Calls
    * originating from the user interface do not authenticate via a certificate, but are performed
    * in a system session and therefore this method should do nothing when that is the case.
    * If the manager is set to remote, throws {@link PermissionDeniedException}
    */
   public void verifyLocalManager() {
      // Null peer details mean a UI call in a system session, which is not checked. A null isLocal
      // counts as remote.
      if (securityHolder.getPeerDetails() != null) {
         managerRepo.findById(securityHolder.getManagerId())
            .filter(m -> Boolean.TRUE.equals(m.isLocal))
            .orElseThrow(PermissionDeniedException::new);
      }
   }

   private static UUID createUUID(String id, String argumentName) {
      try {
         return UUID.fromString(id);
      } catch (IllegalArgumentException e) {
         throw new BadUserInput(argumentName, id);
      }
   }
}
