package com.vmware.h4.manager.peer;

import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.exceptions.common.CrossPairException;
import com.vmware.h4.exceptions.common.CrossUnpairException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.NewReplicatorRequest;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.manager.replicator.ReplicatorService;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;
import com.vmware.http.UriHelper;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Cross-pairs replicators between this manager and a peer manager at another site. Each register
 * or unregister step has two phases. A failing phase is reported as a job warning and never stops
 * the loop over the other replicators.
 */
@Service
public class CrossPairingService {
   private static final Logger log = LoggerFactory.getLogger(CrossPairingService.class);

   @Autowired protected ReplicatorRepo replicatorRepo;
   @Autowired protected PeerRepo peerRepo;
   @Autowired protected HashUtil hashUtil;

   @Autowired protected ManagerPeerConnector peerConnector;
   @Autowired protected ReplicatorService replicatorService;

   @Autowired protected RuntimeConfig runtimeConfig;

   /**
    * Call this function when connection to a remote manager at the site of
    * the remote replicators has been established. This method will sync
    * the local replicator pairings to match the state of the remote replicators.
    * Specifically:
    * <ul>
    * <li>If the remote replicator has an ID (i.e., it is already completely paired),
    *     then local paired replicators are created if they do not exist.
    * <li>Replicators that do not exist anymore are cleaned up locally.
    * </ul>
    * @param execution Job execution tracking progress.
    * @param peerInfo Object describing the remote manager peer at the remote site.
    * @param replicatorData Grouped replicator data.
    */
   public void syncRemoteRepsToLocalMgr(JobExecution<?> execution, ManagerPeerInfo peerInfo, ReplicatorData replicatorData) {
      // With skipAlreadyPaired set, only remote replicators that have no local entry yet are
      // registered; existing pairings are not refreshed. Cleanup then runs against the same
      // snapshot of remote IDs.
      pairRemoteRepsToLocalMgr(execution, peerInfo, replicatorData, true);
      // cleanup local replicators that have disappeared
      cleanupMissingRemoteReps(peerInfo, replicatorData);
   }

   /**
    * Deletes local replicators that no longer exist remotely.
    */
   protected void cleanupMissingRemoteReps(ManagerPeerInfo peerInfo, ReplicatorData replicatorData) {
      // Only replicators at the peer's site are candidates, so replicators at this manager's own
      // site are never removed here. If the peer lists no replicators, every local entry for its
      // site is removed. The repository is queried afresh, but the remote IDs come from the
      // earlier snapshot.
      replicatorRepo.findBySite(peerInfo.site)
          .stream()
          .filter(r -> !replicatorData.remoteReplicatorIds.contains(r.id))
          .forEach(r -> replicatorService.removeReplicator(r.id));
   }

   /**
    * Cross-pair all local managers with all local and remote replicators to the
    * manager at the specificied remote site.
    * @param execution Job execution tracking progress.
    * @param remoteId Peer uid of the peer to cross-pair with, as stored in the local manager.
    */
   public void crossPair(JobExecution<?> execution, UUID remoteId) {
      ManagerPeerInfo peerInfo = peerRepo.findById(remoteId);

      // Local replicators are offered to the remote manager first, then remote ones are registered
      // here. skipAlreadyPaired is false, so remote replicators already known locally get a new
      // pairing cookie and are registered with this manager again.
      processPairOperation(execution, peerInfo, (rd) -> {
         // cross-pair local replicators to remote manager
         pairLocalRepsToRemoteMgr(execution, peerInfo, rd);

         // sync remote replicators to local manager
         pairRemoteRepsToLocalMgr(execution, peerInfo, rd, false);
      });
   }

   public void crossUnPair(JobExecution<?> execution, UUID remoteId) {
      ManagerPeerInfo peerInfo = peerRepo.findById(remoteId);

      // Without a stored API URL no peer connection is opened and nothing is unpaired, either
      // locally or remotely.
      if (StringUtils.isBlank(peerInfo.apiUrl)) {
         return;
      }

      // Unlike the pairing paths, half-paired replicators are not filtered out here; the unpair
      // methods remove them by pairing cookie.
      processPairOperation(execution, peerInfo, (rd) -> {
         /*
          * To unpair, the local replicators have to be removed from the remote manager,
          * and the remote replicators have to be removed from the local manager.
          * To simplify this, the replicators at this manager's local site are removed
          * from the remote manager, and the replicators at the remote manager's site
          * are removed from this local manager.
          */
         rd.localReplicators
            .stream()
            .filter(rtr -> rtr.site.equals(runtimeConfig.localSite()))
            .forEach(replicatorInfo -> unpairRemoteMgr(
               execution,
               peerInfo.site,
               rd.peer,
               replicatorInfo,
               rd.remoteMgrId,
               rd.remoteMgrApiUrl
            ));

         // Here mgrId is this manager's instance UUID. It is removed from each remote replicator
         // once that replicator's local entry is gone.
         rd.remoteReplicators
            .stream()
            .filter(rr -> rr.site.equals(peerInfo.site))
            .forEach(replicatorInfo -> unpairLocalMgr(
               execution,
               peerInfo.site,
               rd.peer,
               replicatorInfo,
               runtimeConfig.instanceUuid(),
               rd.localMgrApiUrl
            ));
      });
   }

   /**
    * Opens a peer connection and calls the provided processor on the associated
    * replicator data.
    */
   private void processPairOperation(JobExecution<?> execution, ManagerPeerInfo peerInfo, Consumer<ReplicatorData> processor) {
      // The client is closed as soon as the processor returns, so the peer held in ReplicatorData
      // must not be kept for later use. Any exception, from connecting or from the processor,
      // becomes a job warning instead of failing the job.
      try (ManagerPeerClient peer = peerConnector.acquire(peerInfo)) {
         processor.accept(buildReplicatorData(execution, peerInfo, peer));
      } catch (Exception e) {
         execution.onWarning(e, e);
      }
   }

   /**
    * Grouped data relevant for cross-pairing.
    * Note: a "local" replicator is a replicator associated with this manager.
    * Also: a replicator is "local" or "remote" with respect to the local site of
    * the manager, which not necessarily corresponds to the current tunnel.
    */
   public static class ReplicatorData {
      // information about the local manager
      public final String localMgrApiUrl;
      /**
       * SHA-256 thumbprint of this manager's API certificate, sent along with local pairing
       * cookies.
       */
      public final String localMgrSha;
      // replicators in the local manager
      public final List<ReplicatorInfo> localReplicators;
      /**
       * Derived from localReplicators for membership tests. A half-paired entry without an ID adds
       * null.
       */
      public final Set<UUID> localReplicatorIds;
      // peer client to talk with the manager at the other site
      public final ManagerPeerClient peer;
      // information about the remote manager
      public final UUID remoteMgrId;
      /**
       * Taken from the stored peer record rather than asked from the peer.
       */
      public final String remoteMgrApiUrl;
      public final String remoteMgrSha;
      // replicators in the remote manager
      public final List<ReplicatorInfo> remoteReplicators;
      /**
       * Same as localReplicatorIds but for the remote list; it can also hold null.
       */
      public final Set<UUID> remoteReplicatorIds;

      public ReplicatorData(String localMgrApiUrl, String localMgrSha, List<ReplicatorInfo> localReplicators, Set<UUID> localReplicatorIds, ManagerPeerClient peer, UUID remoteMgrId, String remoteMgrApiUrl, String remoteMgrSha, List<ReplicatorInfo> remoteReplicators, Set<UUID> remoteReplicatorIds) {
         this.localMgrApiUrl = localMgrApiUrl;
         this.localMgrSha = localMgrSha;
         this.localReplicators = localReplicators;
         this.localReplicatorIds = localReplicatorIds;
         this.peer = peer;
         this.remoteMgrId = remoteMgrId;
         this.remoteMgrApiUrl = remoteMgrApiUrl;
         this.remoteMgrSha = remoteMgrSha;
         this.remoteReplicators = remoteReplicators;
         this.remoteReplicatorIds = remoteReplicatorIds;
      }
   }

   /**
    * Creates a {@link ReplicatorData} object.
    */
   public ReplicatorData buildReplicatorData(JobExecution<?> execution, ManagerPeerInfo peerInfo, ManagerPeerClient peer) {
      // Gathering the data moves the job's progress from 15 to 20.
      execution.onProgress(15);

      // build data about this manager
      String localMgrApiUrl = UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort()).toString();
      String localMgrSha = runtimeConfig.getLocalSha256Thumbprint();
      // get local replicators at local and remote site
      List<String> sites = List.of(runtimeConfig.localSite(), peerInfo.site);
      // Holds replicators at both sites, not only the local one; each caller filters by site.
      List<ReplicatorInfo> localReplicators  = replicatorRepo.findBySites(sites);
      Set<UUID> localReplicatorIds = localReplicators.stream().map(rtr -> rtr.id).collect(Collectors.toSet());

      execution.onProgress(16);

      // get remote replicators in the chain
      List<ReplicatorInfo> remoteReplicators = peer.listReplicators(Optional.of(sites));

      execution.onProgress(20);

      // build data about the manager on the other site
      String remoteMgrApiUrl = peerInfo.apiUrl;
      String remoteMgrSha = peerInfo.apiThumbprint;
      // The remote manager's own ID as the peer reports it. This differs from the local
      // peer-record UID used to look up peerInfo.
      UUID remoteMgrId = peer.getConfig().id;

      // A half-paired remote entry without an ID adds null here.
      Set<UUID> remoteReplicatorIds = remoteReplicators.stream().map(rr -> rr.id).collect(Collectors.toSet());

      return new ReplicatorData(
         localMgrApiUrl, localMgrSha, localReplicators, localReplicatorIds,
         peer,
         remoteMgrId, remoteMgrApiUrl, remoteMgrSha, remoteReplicators, remoteReplicatorIds
      );
   }

   /**
    * Register all grouped partial local replicators at the remote manager at the
    * specified site.
    * @param execution Job execution tracking progress.
    * @param peerInfo Object describing the remote manager peer at the remote site.
    * @param replicatorData Grouped replicator data.
    */
   protected void pairLocalRepsToRemoteMgr(JobExecution<?> execution, ManagerPeerInfo peerInfo, ReplicatorData replicatorData) {
      // alreadyPaired is true when the local replicator's ID appears in the remote listing.
      replicatorData.localReplicators
         .stream()

         // only count completed pairings
         .filter(rtr -> !isHalfPairedReplicator(rtr))

         // only attempt to cross pair local replicators
         .filter(rtr -> rtr.site.equals(runtimeConfig.localSite()))
         .forEach(replicatorInfo ->
            pairRemoteMgr(
                  execution,
                  replicatorData.remoteReplicatorIds.contains(replicatorInfo.id),
                  peerInfo.site,
                  replicatorData.peer,
                  replicatorInfo,
                  replicatorData.remoteMgrApiUrl,
                  replicatorData.remoteMgrSha
            )
      );
   }

   /**
    * Register the specified local replicator at the remote manager at the
    * specified site.
    * @param execution Job execution tracking progress.
    * @param alreadyPaired True if the local replicator is already registered at
    *        the remote manager at the site.
    * @param remoteSite The site of the remote manager.
    * @param peer Peer client used to talk to the remote manager.
    * @param replicatorInfo Object describing the registered local replicator.
    * @param mgrUrl API URL of the remote manager.
    * @param mgrSha SHA-256 thumbprint of the remote manager's API SSL certificate.
    */
   protected void pairRemoteMgr(
      JobExecution<?> execution,
      boolean alreadyPaired,
      String remoteSite,
      ManagerPeerClient peer,
      ReplicatorInfo replicatorInfo,
      String mgrUrl,
      String mgrSha
   ) {
      execution.touch();

      ReplicatorInfo otherSiteReplicator;
      try {
         // Phase one gets a pairing cookie at the remote manager. An existing remote entry gets a
         // new cookie; otherwise a new entry is created from the local owner, site and
         // description.
         if (alreadyPaired) {
            otherSiteReplicator = peer.resetReplicatorPairingCookie(replicatorInfo.id, null);
         } else {
            otherSiteReplicator = peer.newReplicator(new NewReplicatorRequest(null, replicatorInfo.owner, replicatorInfo.site, replicatorInfo.description, null));
         }
      } catch (Exception e) {
         log.warn("Phase one failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e);
         execution.onWarning(
            new CrossPairException(
               mgrUrl,
               remoteSite,
               replicatorInfo.apiUrl,
               replicatorInfo.id.toString(),
               replicatorInfo.site
            ),
            e
         );
         // Nothing was created remotely, so phase two and its cleanup are skipped.
         return;
      }

      execution.touch();

      try {
         // Phase two hands the remote manager's URL, thumbprint and cookie to the local
         // replicator.
         replicatorService.additionalManagerForReplicator(
            replicatorInfo.id,
            new AdditionalManagerRequest(mgrUrl, mgrSha, otherSiteReplicator.pairingCookie)
         );
      } catch (Exception e) {
         log.warn("Phase two failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e);
         execution.onWarning(
            new CrossPairException(
               mgrUrl,
               remoteSite,
               replicatorInfo.apiUrl,
               replicatorInfo.id.toString(),
               replicatorInfo.site
            ),
            e
         );

         // Only an entry created in phase one is removed, and by cookie because it is still
         // half-paired. An already paired entry keeps its registration with the reset cookie.
         if (!alreadyPaired) {
            try {
               peer.removeReplicator(otherSiteReplicator.pairingCookie);
            } catch (Exception e2) {
               log.warn("Phase two cleanup failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e2);
            }
         }
      }
   }

   /**
    * Unregister the specified local replicator at the remote manager at the
    * specified site.
    * @param execution Job execution tracking progress.
    * @param remoteSite The site of the remote manager.
    * @param peer Peer client used to talk to the remote manager.
    * @param replicatorInfo Object describing the replicator to unregister.
    * @param mgrId ID of the remote manager to remove from the local replicator.
    * @param mgrUrl API URL of the remote manager.
    */
   protected void unpairRemoteMgr(
      JobExecution<?> execution,
      String remoteSite,
      ManagerPeerClient peer,
      ReplicatorInfo replicatorInfo,
      UUID mgrId,
      String mgrUrl
   ) {
      execution.touch();

      try {
         // A half-paired entry may have no ID, so it is removed by pairing cookie and phase two is
         // skipped.
         if (isHalfPairedReplicator(replicatorInfo)) {
            peer.removeReplicator(replicatorInfo.pairingCookie);
            return;
         }

         peer.removeReplicator(replicatorInfo.id);
      } catch (Exception e) {
         log.warn("Phase one failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e);
         execution.onWarning(
            new CrossUnpairException(
               mgrUrl,
               remoteSite,
               replicatorInfo.apiUrl,
               String.valueOf(replicatorInfo.id),
               replicatorInfo.site
            ),
            e
         );
         // If the remote removal failed, the remote manager stays registered at the local
         // replicator.
         return;
      }

      execution.touch();

      try {
         replicatorService.removeManagerForReplicator(
            replicatorInfo.id,
            mgrId
         );
      } catch (Exception e) {
         log.warn("Phase two failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e);
         execution.onWarning(
            new CrossUnpairException(
               mgrUrl,
               remoteSite,
               replicatorInfo.apiUrl,
               replicatorInfo.id.toString(),
               replicatorInfo.site
            ),
            e
         );
      }
   }

   /**
    * Unregister the specified replicator at the local manager.
    * @param execution Job execution tracking progress.
    * @param remoteSite The site of the remote manager.
    * @param peer Peer client used to talk to the remote manager.
    * @param replicatorInfo Object describing the replicator to unregister.
    * @param mgrId ID of the manager to unpair.
    * @param mgrUrl API URL of the manager to unpair.
    */
   protected void unpairLocalMgr(
      JobExecution<?> execution,
      String remoteSite,
      ManagerPeerClient peer,
      ReplicatorInfo replicatorInfo,
      UUID mgrId,
      String mgrUrl
   ) {
      execution.touch();

      try {
         // Same two-phase split as unpairRemoteMgr, but run on this manager; the warning names the
         // local site.
         if (isHalfPairedReplicator(replicatorInfo)) {
            replicatorService.removeHalfPairedReplicator(replicatorInfo.pairingCookie);
            return;
         } else {
            replicatorService.removeReplicator(replicatorInfo.id);
         }
      } catch (Exception e) {
         log.warn("Phase one failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e);
         execution.onWarning(
            new CrossUnpairException(
               mgrUrl,
               runtimeConfig.localSite(),
               replicatorInfo.apiUrl,
               String.valueOf(replicatorInfo.id),
               replicatorInfo.site
            ),
            e
         );
         return;
      }

      execution.touch();

      try {
         // Removes this manager from the remote replicator's list of managers.
         peer.removeManagerForReplicator(
            replicatorInfo.id,
            mgrId
         );
      } catch (Exception e) {
         log.warn("Phase two failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e);
         execution.onWarning(
            new CrossUnpairException(
               mgrUrl,
               runtimeConfig.localSite(),
               replicatorInfo.apiUrl,
               String.valueOf(replicatorInfo.id),
               replicatorInfo.site
            ),
            e
         );
      }
   }

   /**
    * Register all grouped partial remote replicators at the local manager at the
    * specified site.
    * @param execution Job execution tracking progress.
    * @param peerInfo Object describing the remote manager peer at the remote site.
    * @param replicatorData Grouped replicator data.
    * @param skipAlreadyPaired True if remote replicators that are already registered
    *        at the local managers should be skipped.
    */
   protected void pairRemoteRepsToLocalMgr(
      JobExecution<?> execution,
      ManagerPeerInfo peerInfo,
      ReplicatorData replicatorData,
      boolean skipAlreadyPaired
   ) {
      // When skipAlreadyPaired is true, the third filter drops every replicator already known
      // locally, so in that mode pairLocalMgr always gets alreadyPaired false.
      replicatorData.remoteReplicators
         .stream()

         // only count completed pairings
         .filter(rtr -> !isHalfPairedReplicator(rtr))

         // only attempt to cross pair remote replicators
         .filter(rr -> rr.site.equals(peerInfo.site))

         // don't cross pair again if contradiction encountered
         .filter(rr ->
            // contradiction if skipAlreadyPaired == true (cleanup mode)
            // and replicator already exists locally
            !(
               skipAlreadyPaired &&
               replicatorData.localReplicatorIds.contains(rr.id)
            )
         )
         .forEach(replicatorInfo ->
            pairLocalMgr(
               execution,
               replicatorData.localReplicatorIds.contains(replicatorInfo.id),
               peerInfo.site,
               replicatorData.peer,
               replicatorInfo,
               replicatorData.localMgrApiUrl,
               replicatorData.localMgrSha
            )
         );
   }

   /**
    * Register the specified remote replicator at the local manager.
    * @param execution Job execution tracking progress.
    * @param alreadyPaired True if the remote replicator is already registered
    *        at the local manager.
    * @param remoteSite The site of the remote manager.
    * @param peer Peer client used to talk to the remote manager.
    * @param replicatorInfo Object describing the registered remote replicator.
    * @param mgrUrl API URL of the local manager.
    * @param mgrSha SHA-256 thumbprint of the local manager's API SSL certificate.
    */
   protected void pairLocalMgr(
      JobExecution<?> execution,
      boolean alreadyPaired,
      String remoteSite,
      ManagerPeerClient peer,
      ReplicatorInfo replicatorInfo,
      String mgrUrl,
      String mgrSha
   ) {
      execution.touch();

      ReplicatorInfo thisSiteReplicator;
      try {
         // Phase one either resets the cookie of an existing local entry or adds a new local entry
         // from the remote owner, site and description.
         if (alreadyPaired) {
            thisSiteReplicator = replicatorService.resetPairingCookie(replicatorInfo.id, null);
         } else {
            thisSiteReplicator = replicatorService.addReplicator(new NewReplicatorRequest(null, replicatorInfo.owner, replicatorInfo.site, replicatorInfo.description, null));
         }
      } catch (Exception e) {
         log.warn("Phase one failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e);
         execution.onWarning(
            new CrossPairException(
               mgrUrl,
               runtimeConfig.localSite(),
               replicatorInfo.apiUrl,
               replicatorInfo.id.toString(),
               replicatorInfo.site
            ),
            e
         );
         // Nothing was added locally, so phase two is skipped.
         return;
      }

      execution.touch();

      try {
         // Phase two registers this manager at the remote replicator using the local cookie.
         peer.additionalManagerForReplicator(
            replicatorInfo.id,
            new AdditionalManagerRequest(mgrUrl, mgrSha, thisSiteReplicator.pairingCookie)
         );
      } catch (Exception e) {
         log.warn("Phase two failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e);
         execution.onWarning(
            new CrossPairException(
               mgrUrl,
               runtimeConfig.localSite(),
               replicatorInfo.apiUrl,
               replicatorInfo.id.toString(),
               replicatorInfo.site
            ),
            e
         );

         // An existing local entry is kept; only the one added in phase one is removed.
         if (!alreadyPaired) {
            // try to clean up half-pairing
            try {
               replicatorService.removeHalfPairedReplicator(thisSiteReplicator.pairingCookie);
            } catch (Exception e2) {
               log.warn("Phase two cleanup failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e2);
            }
         }
      }
   }

   /**
    * Computes a SHA-256 thumbprint for an encoded certificate.
    */
   protected String certificateSha(String remoteManagerCert) {
      // Expects an encoded certificate string. The hash is taken over the decoded certificate, not
      // over the text.
      return hashUtil.sha256(CertUtil.decodeCert(remoteManagerCert));
   }

   /**
    * Builds the API URL of a manager based on its endpoint configuration.
    */
   protected String mgrEndpoint(MgmtEndpointConfiguration mgrEndpoint) {
      // Same URL form as the local one that buildReplicatorData builds from RuntimeConfig.
      return UriHelper.mkUrl(mgrEndpoint.mgmtPublicAddress, mgrEndpoint.mgmtPublicPort).toString();
   }

   /**
    * A replicator is half-paired while it has no ID or still carries a pairing cookie. A completed
    * pairing has an ID and no cookie.
    */
   protected boolean isHalfPairedReplicator(ReplicatorInfo replicatorInfo) {
      return replicatorInfo.id == null || replicatorInfo.pairingCookie != null;
   }
}
