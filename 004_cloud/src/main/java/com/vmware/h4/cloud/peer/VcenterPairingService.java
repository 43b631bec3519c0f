/*
 * Pairs on-premises vCenter sites with this cloud site, repairs and removes those pairings, and
 * lists paired sites with their replicators. Pairing checks the org's replication policy and
 * tunneling, confirms the local site has replicators, and records the site and tunnel certificate
 * in the site repository. It then reuses or creates a replicator record on the manager and returns
 * the connection details the on-prem side needs. Unpairing removes replicators from the manager
 * before deleting tunnel rows, and a whole-site unpair also deletes the site row. The pair, repair
 * and unpair operations each post a management event on success and on failure, and failures are
 * rethrown unchanged.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.api.exceptions.CloudSiteNotConfiguredException;
import com.vmware.h4.cloud.api.exceptions.DestinationOrgDisabledForReplication;
import com.vmware.h4.cloud.api.exceptions.DuplicateOnpremTunnelCertificateException;
import com.vmware.h4.cloud.api.exceptions.SiteAlreadyExistsException;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.peer.OnPremReplicator;
import com.vmware.h4.cloud.api.model.peer.VcenterSiteInfo;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairRequest;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairResponse;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterPairingInfo;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterRepairRequest;
import com.vmware.h4.cloud.api.model.peer.vcenter.VcenterUnpairRequest;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.repo.ReplicationPolicyRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.ManagerService;
import com.vmware.h4.cloud.service.ManagerSettingsProvider;
import com.vmware.h4.cloud.tunnel.RouteManager;
import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.TunnelNotEnabledException;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.h4.manager.api.NewReplicatorRequest;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.http.UriHelper;
import com.vmware.spring.security.session.SessionObfuscator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Service
public class VcenterPairingService {

   private static final Logger log = LoggerFactory.getLogger(VcenterPairingService.class);

   @Autowired
   protected C4SecurityHolder securityHolder;
   @Autowired
   protected ManagerConnector managerConnector;
   @Autowired
   protected ManagerSettingsProvider managerSettingsProvider;
   @Autowired
   protected ReplicationPolicyRepo policyRepo;
   @Autowired
   protected VcSiteRepo vcSiteRepo;
   @Autowired
   protected TunnelSettingsProvider tunnelSettingsProvider;
   @Autowired
   protected RouteManager routeManager;
   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected ManagementEventsService eventsService;
   @Autowired
   protected ManagerService managerService;

   /**
    * Public entry for a fresh pairing: the event is built with the repair flag false, and carries
    * the caught exception on failure, which is then rethrown as is.
    */
   public VcenterPairResponse pair(VcenterPairRequest request) {
      try {
         VcenterPairResponse pairResponse = pairImpl(request);
         eventsService.postEvent(() -> eventsService.buildOnpremPairEvent(request, false, null));
         return pairResponse;
      } catch (Exception e) {
         eventsService.postEvent(() -> eventsService.buildOnpremPairEvent(request, false, e));
         throw e;
      }
   }

   /**
    * The caller's principal becomes the replicator owner and the caller's org scopes the site row
    * and the policy lookup. Policy and tunneling checks run before a manager client is acquired,
    * and the local-replicator check runs before any repository write, so those failures leave no
    * site row behind.
    */
   protected VcenterPairResponse pairImpl(VcenterPairRequest request) {
      final String owner = securityHolder.getPrincipal();
      final String org = securityHolder.getUserDetails().org;
      log.info("{} is pairing with on-prem site {}({}) - replicator = {}", owner, request.site, request.description,
            request.replicatorId);
      prePairValidation(org);
      // The admin client is closed by try-with-resources on every path, including the mapped
      // exceptions below.
      try (ManagerClient mgr = managerConnector.acquireAdmin()) {
         final List<UUID> replicatorIds = getLocalReplicators(mgr);
         final MgmtEndpointConfiguration endpoints = mgr.getEndpointConfiguration().effective;
         // The advertised manager URI comes from the effective public management address and port,
         // not from the client's own connection.
         final URI mgrUri = UriHelper.mkUri(endpoints.mgmtPublicAddress, endpoints.mgmtPublicPort);
         // The manager's instanceId must be a UUID string; otherwise UUID.fromString throws before
         // anything is written.
         final UUID managerId = UUID.fromString(mgr.about().instanceId);
         try {
            // createOrUpdate lets a repeated pair or repair of the same site reuse its row instead
            // of failing.
            vcSiteRepo.createOrUpdate(request.site, request.description, request.replicatorId, request.onpremTunnelCert,
                  org);
         } catch (DataIntegrityViolationException e) {
            // Only Hibernate constraint violations are mapped: peer_pkey becomes
            // SiteAlreadyExistsException and vcsite_tunnel_pkey becomes
            // DuplicateOnpremTunnelCertificateException. Any other integrity error, or a
            // differently wrapped cause, falls through to GenericServerException without the
            // original cause.
            Throwable cause = e.getCause();
            if (cause instanceof ConstraintViolationException) {
               ConstraintViolationException cve = (ConstraintViolationException) cause;
               if ("peer_pkey".equals(cve.getConstraintName())) {
                  throw new SiteAlreadyExistsException(request.site);
               } else if ("vcsite_tunnel_pkey".equals(cve.getConstraintName())) {
                  throw new DuplicateOnpremTunnelCertificateException();
               }
            }
            throw new GenericServerException();
         }

         ReplicatorInfo replicator;
         try {
            // replicatorDetails serves as an existence probe. An existing replicator keeps its id
            // and gets a new pairing cookie; a ReplicatorNotFoundException from either call
            // creates a new replicator with the caller as owner.
            mgr.replicatorDetails(request.replicatorId);
            replicator = mgr.resetReplicatorPairingCookie(request.replicatorId, null);
         } catch (ReplicatorNotFoundException rnfe) {
            NewReplicatorRequest newReplicator = new NewReplicatorRequest(request.replicatorId, owner, request.site,
                  request.description, null);
            replicator = mgr.newReplicator(newReplicator);
         }
         // Local routes are rebuilt after the replicator record changes and before the response is
         // assembled.
         routeManager.resetLocalRoutes();
         ReplicationPolicyInfo policy = policyRepo.getAssignedOrDefault(org);
         // Certificates follow the configured tunnel order. For tunnels with certificates A and B,
         // the single certificate field is A and the list is [A, B]; with no tunnels the field is
         // null and the list is empty.
         List<String> tunnelCertificates = runtimeConfig.tunnelSettings().tunnels.stream()
               .map(tun -> tun.certificate).collect(Collectors.toList());
         // @formatter:off
         return new VcenterPairResponse(
                     replicator.pairingCookie, mgrUri.toString(),
                     managerSettingsProvider.getLocalManagerCertificate(),
                     runtimeConfig.localSite(), runtimeConfig.localSiteDescription(),
                     org,
                     policy.onpremDataCap,
                     runtimeConfig.instanceUuid(), managerId,
                     runtimeConfig.getApiPublicAddress(), runtimeConfig.getApiPublicPort(),
                     tunnelCertificates.isEmpty() ? null : tunnelCertificates.get(0), tunnelCertificates,
                     replicatorIds
               );
         // @formatter:on
      }
   }

   /**
    * Repair reuses pairImpl with the site taken from the path and the other fields from the
    * request. The site lookup is scoped by admin status and org, but a missing site is only
    * logged, so repair can recreate a site row. Its event carries the repair flag true.
    */
   public VcenterPairResponse repair(String site, VcenterRepairRequest request) {
      try {
         vcSiteRepo.site(site, securityHolder.isAdmin(), securityHolder.getUserDetails().org);
      } catch (SiteNotFoundException e) {
         // not an issue, really, just log and move on.
         log.warn("Repairing a site that does not exist!", e);
      }
      VcenterPairRequest pairRequest = new VcenterPairRequest(site, request.description, request.onpremTunnelCert,
            request.replicatorId);
      try {
         VcenterPairResponse pairResponse = pairImpl(pairRequest);
         eventsService.postEvent(() -> eventsService.buildOnpremPairEvent(pairRequest, true, null));
         return pairResponse;
      } catch (Exception ex) {
         eventsService.postEvent(() -> eventsService.buildOnpremPairEvent(pairRequest, true, ex));
         throw ex;
      }
   }

   /**
    * Only peer-authenticated callers whose peer site exists as a vCenter site get an answer; every
    * other caller gets PermissionDeniedException. Unlike pairImpl, the single tunnel certificate
    * here comes from TunnelSettingsProvider rather than from the first configured tunnel.
    */
   public VcenterPairingInfo getPairingInfo() {
      if (!securityHolder.isPeer())
         throw new PermissionDeniedException();
      PeerUserDetails details = securityHolder.getPeerUserDetails();
      String onpremSite = details.peerSite;
      if (!vcSiteRepo.exists(onpremSite)) {
         log.warn("The site {} is not an on-prem site!", onpremSite);
         throw new PermissionDeniedException();
      }
      ReplicationPolicyInfo policy = policyRepo.getAssignedOrDefault(details.org);
      try (ManagerClient mgr = managerConnector.acquireAdmin()) {
         List<UUID> replicatorIds = getLocalReplicators(mgr);
         return new VcenterPairingInfo(managerSettingsProvider.getLocalManagerCertificate(),
               tunnelSettingsProvider.getTunnelCert(),
               runtimeConfig.tunnelSettings().tunnels.stream().map(tunnel -> tunnel.certificate)
                     .collect(Collectors.toList()),
               replicatorIds, policy.onpremDataCap);
      }
   }

   /**
    * Full unpair: every manager replicator on the site whose owner is not "*" is removed, then its
    * tunnel row is deleted. Replicators without a cookie are fully paired and removed by id; those
    * still holding a cookie are half-paired and removed by cookie. An exception inside forEach
    * stops the loop and skips the site-row deletion.
    */
   public void unpair(String site) {
      log.info("Attempting to unpair vc site {}", site);
      try {
         try (ManagerClient manager = managerConnector.acquireAdmin()) {
            manager.listReplicators().stream().filter(r -> site.equals(r.site)).filter(r -> !"*".equals(r.owner))
                  .forEach(replicator -> {
                     if (replicator.pairingCookie == null)
                        removeReplicator(manager, replicator.id);
                     else
                        removeReplicator(manager, replicator.pairingCookie);
                     vcSiteRepo.deleteTunnel(site, replicator.id, securityHolder.isAdmin(),
                           securityHolder.getUserDetails().org);
                  });
            // The site row is deleted only after all of its replicators and tunnel rows are gone.
            vcSiteRepo.delete(site);
            log.info("Successful unpair from the cloud's perspective");
            eventsService.postEvent(() -> eventsService.buildOnpremUnPairEvent(site, null));
         }
      } catch (Exception ex) {
         eventsService.postEvent(() -> eventsService.buildOnpremUnPairEvent(site, ex));
         throw ex;
      }
   }

   /**
    * Single-replicator unpair: the scoped site lookup throws SiteNotFoundException inside the try,
    * so an unpair failure event is still posted. The tunnel row is deleted even when the manager
    * has no such replicator, and the site row is kept.
    */
   public void unpair(String site, VcenterUnpairRequest request) {
      log.info("Attempting to unpair vc site {}", site);
      try {
         try (ManagerClient manager = managerConnector.acquireAdmin()) {
            vcSiteRepo.site(site, securityHolder.isAdmin(), securityHolder.getUserDetails().org);
            // Only replicators on this site are searched, and a null id never matches, so a
            // replicator id from another site is treated as not found.
            boolean onSite = manager.listReplicators(Optional.of(Collections.singletonList(site))).stream()
                  .anyMatch(r -> r.id != null && r.id.equals(request.replicatorId));
            if (onSite)
               removeReplicator(manager, request.replicatorId);
            else
               log.warn("Replicator {} was not found", request.replicatorId);
            vcSiteRepo.deleteTunnel(site, request.replicatorId, securityHolder.isAdmin(),
                  securityHolder.getUserDetails().org);
            log.info("Successful unpair from the cloud's perspective");
            eventsService.postEvent(() -> eventsService.buildOnpremUnPairEvent(site, null));
         }
      } catch (Exception ex) {
         eventsService.postEvent(() -> eventsService.buildOnpremUnPairEvent(site, ex));
         throw ex;
      }
   }

   /**
    * An admin with a blank org sees every site, and an admin with an org sees only that org's
    * sites. Any other caller sees only their own org, and the argument is ignored.
    */
   public List<VcenterSiteInfo> sites(Optional<String> org) {
      boolean isAdmin = securityHolder.isAdmin();
      List<VcenterSiteInfo> result;
      if (isAdmin && ObjectUtil.isBlank(org)) {
         result = vcSiteRepo.findAll();
      } else {
         result = vcSiteRepo.findAllByOrg(isAdmin ? org.get() : securityHolder.getUserDetails().org);
      }
      // Replicators are fetched in a single call covering the distinct site names, then only fully
      // paired ones are grouped by site.
      List<String> uniqueSites = result.stream().map(x -> x.site).distinct().collect(Collectors.toList());
      List<ReplicatorInfo> replicators = managerService.listReplicators(uniqueSites);
      Map<String, List<ReplicatorInfo>> replicatorsBySite = replicators.stream().filter(x -> isFullyPaired(x))
            .collect(Collectors.groupingBy(x -> x.site));
      // Each site maps replicator id strings to description, state and build version. A site with
      // no fully paired replicators gets an empty map, and a duplicate replicator id would make
      // toMap throw IllegalStateException.
      result = result.stream()
            .map(x -> new VcenterSiteInfo(x.site, x.description, x.owner,
                  replicatorsBySite.getOrDefault(x.site, new ArrayList<>()).stream().collect(Collectors
                        .toMap(r -> r.id.toString(), r -> new OnPremReplicator(r.description, r.state, r.buildVersion)))))
            .collect(Collectors.toList());
      return result;
   }

   /**
    * The scoped repository lookup runs first, so a site outside the caller's org fails before the
    * manager is contacted; this path uses a non-admin manager client.
    */
   public VcenterSiteInfo site(String site) {
      VcenterSiteInfo result = vcSiteRepo.site(site, securityHolder.isAdmin(), securityHolder.getUserDetails().org);
      try (ManagerClient manager = managerConnector.acquire()) {
         List<ReplicatorInfo> replicators = manager.listReplicators(Optional.of(Collections.singletonList(site)));
         result = new VcenterSiteInfo(site, result.description, result.owner,
               replicators.stream().filter(x -> isFullyPaired(x)).collect(Collectors
                     .toMap(r -> r.id.toString(), r -> new OnPremReplicator(r.description, r.state, r.buildVersion))));
      }
      return result;
   }

   /**
    * A replicator counts as fully paired when it has an id and an API URL and its pairing cookie
    * is cleared. A replicator that still holds a cookie is only half-paired and is left out of
    * site listings.
    */
   private boolean isFullyPaired(ReplicatorInfo replicator) {
      return replicator.id != null && replicator.apiUrl != null && replicator.pairingCookie == null;
   }

   /**
    * Collects ids of replicators on the cloud's own site that have a non-blank API URL. An empty
    * result throws CloudSiteNotConfiguredException, which stops both pairing and getPairingInfo.
    */
   private List<UUID> getLocalReplicators(ManagerClient mgr) {
      List<UUID> replicatorIds = mgr.listReplicators(Optional.of(Collections.singletonList(runtimeConfig.localSite())))
            .stream().filter(rtr -> StringUtils.isNotBlank(rtr.apiUrl)).map(rtr -> rtr.id)
            .collect(Collectors.toList());
      if (replicatorIds.isEmpty()) {
         log.error("No replicators are registered on the local site: {} ", runtimeConfig.localSite());
         throw new CloudSiteNotConfiguredException(runtimeConfig.localSite());
      }
      return replicatorIds;
   }

   /**
    * The org's assigned or default policy is checked before tunneling, so an org whose policy
    * blocks incoming pairing gets that error even when tunneling is also off.
    */
   private void prePairValidation(String org) {
      ReplicationPolicyInfo policy = policyRepo.getAssignedOrDefault(org);
      if (!policy.allowAnyIncoming()) {
         log.error("The policy for org {} does not allow pairing with on-prem replicators!", org);
         throw new DestinationOrgDisabledForReplication(policy.displayName, runtimeConfig.localSite(), policy.id);
      }
      if (!runtimeConfig.isTunnelingEnabled()) {
         throw new TunnelNotEnabledException();
      }
   }

   /**
    * Removal by id treats an unknown replicator as already removed and logs it, so a whole-site
    * unpair can go on to the next replicator.
    */
   private void removeReplicator(ManagerClient manager, UUID replicatorId) {
      try {
         manager.removeReplicator(replicatorId);
         log.info("The pairing with replicatior {} is broken", replicatorId);
      } catch (ReplicatorNotFoundException e) {
         log.warn("Replicator {} was not found", e.replicatorId);
      }
   }

   private void removeReplicator(ManagerClient manager, String pairingCookie) {
      try {
         manager.removeReplicator(pairingCookie);
         log.info("Deleted half-paired replicator {}", SessionObfuscator.obfuscate(pairingCookie));
      } catch (PermissionDeniedException e) {
         log.warn("Unable to delete replicator with cookie {}. Probably multiple cleanups are running?",
               SessionObfuscator.obfuscate(pairingCookie));
      }
   }

}
