/*
 * Cross-pairs or unpairs the replicators of the local manager with the manager of a remote peer
 * site, as a job that reports progress and warnings through its JobExecution. processPairOperation
 * opens an admin client to the local manager and a peer client to the remote site. It collects
 * both sides' replicator lists and ids, manager URLs and certificate SHA-256 values into a
 * ReplicatorData, and passes it to a consumer while both clients are open. Each per-replicator
 * step runs in two phases, one on each side. A failure in either phase becomes a job warning
 * instead of an exception, so the remaining replicators are still processed.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.cloud.api.model.ManagerInfo;
import com.vmware.h4.cloud.api.model.peer.ManagerEndpoint;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.ManagerSettingsProvider;
import com.vmware.h4.common.api.config.MgmtEndpointConfiguration;
import com.vmware.h4.exceptions.common.CrossPairException;
import com.vmware.h4.exceptions.common.CrossUnpairException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.NewReplicatorRequest;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrossPairingService {
    private static final Logger log = LoggerFactory.getLogger(CrossPairingService.class);
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected ManagerConnector managerConnector;
    @Autowired
    protected ManagerSettingsProvider managerSettingsProvider;
    @Autowired
    protected PeerConnector peerConnector;
    @Autowired
    protected HashUtil hashUtil;

    /**
     * Pairs in both directions. Each replicator of this site gets a counterpart on the remote
     * manager, and each replicator of the remote site gets one on the local manager. Half-paired
     * entries are skipped. The site filters leave out replicators that belong to any other site.
     */
    public void crossPair(JobExecution<?> execution, String remoteSite) {
        processPairOperation(execution, remoteSite, (rd) -> {
            // A local replicator whose id also appears in the remote manager's list counts as
            // already paired, so its cookie is reset instead of a new remote entry being created.
            rd.localReplicators.stream()
                .filter(rtr -> !isHalfPairedReplicator(rtr))
                .filter(rtr -> rtr.site.equals(runtimeConfig.localSite()))
                .forEach((replicatorInfo) -> pairRemoteMgr(
                    execution,
                    rd.remoteReplicatorIds.contains(replicatorInfo.id),
                    remoteSite,
                    rd.mgr,
                    rd.peer,
                    replicatorInfo,
                    rd.remoteMgrApiUrl,
                    rd.remoteMgrSha
                ));
            // Mirror of the loop above: a remote replicator whose id is known to the local manager
            // counts as already paired. The local manager's URL and certificate hash are what the
            // remote replicator is given.
            rd.remoteReplicators.stream()
                .filter(rtr -> !isHalfPairedReplicator(rtr))
                .filter(rr -> rr.site.equals(remoteSite))
                .forEach((replicatorInfo) -> pairLocalMgr(
                    execution,
                    rd.localReplicatorIds.contains(replicatorInfo.id),
                    remoteSite,
                    rd.mgr,
                    rd.peer,
                    replicatorInfo,
                    rd.localMgrApiUrl,
                    rd.localMgrSha
                ));
        });
    }

    /**
     * Undoes crossPair on both sides. Half-paired replicators are not filtered out here; the
     * unpair methods remove them by pairing cookie instead of by id. The remote manager id and the
     * local manager's own config id name the manager to detach from each replicator.
     */
    public void crossUnPair(JobExecution<?> execution, String remoteSite) {
        processPairOperation(execution, remoteSite, (rd) -> {
            rd.localReplicators.stream()
                .filter(rtr -> rtr.site.equals(runtimeConfig.localSite()))
                .forEach((replicatorInfo) -> unpairRemoteMgr(
                    execution,
                    remoteSite,
                    rd.mgr,
                    rd.peer,
                    replicatorInfo,
                    rd.remoteMgrId,
                    rd.remoteMgrApiUrl
                ));
            rd.remoteReplicators.stream()
                .filter(rr -> rr.site.equals(remoteSite))
                .forEach((replicatorInfo) -> unpairLocalMgr(
                    execution,
                    remoteSite,
                    rd.mgr,
                    rd.peer,
                    replicatorInfo,
                    rd.mgr.getConfig().id,
                    rd.localMgrApiUrl
                ));
        });
    }

    /**
     * Progress moves 15, 16, 20 as the connections open. The nested try-with-resources closes the
     * peer client and then the manager client once processor returns, so the consumer must not
     * keep either client. A failure to acquire a client or to fetch manager info propagates out of
     * the job instead of becoming a warning.
     */
    private void processPairOperation(JobExecution<?> execution, String remoteSite, Consumer<ReplicatorData> processor) {
        execution.onProgress(15);
        try (final ManagerClient mgr = managerConnector.acquireAdmin()) {
            final String localMgrApiUrl = mgrEndpoint(mgr.getEndpointConfiguration().effective);
            // Both hashes come from certificateSha. Each is sent to the replicators of the
            // opposite side together with that side's manager URL.
            final String localMgrSha = certificateSha(managerSettingsProvider.getLocalManagerCertificate());
            final List<ReplicatorInfo> localReplicators = mgr.listReplicators();
            // The id sets back the contains checks that decide alreadyPaired for replicators of
            // the other side.
            final Set<UUID> localReplicatorIds = localReplicators.stream().map(rtr -> rtr.id).collect(Collectors.toSet());
            try (final PeerClient peer = peerConnector.acquire(remoteSite)) {
                execution.onProgress(16);
                final ManagerEndpoint remoteManager = peer.peer.managerEndpoint();
                execution.onProgress(20);
                final String remoteMgrApiUrl = mgrEndpoint(remoteManager.effectiveEndpoint);
                final String remoteMgrSha = certificateSha(remoteManager.certificate);

                // The peer's manager info supplies the remote replicator list and the remote
                // manager id that unpairing detaches from local replicators.
                final ManagerInfo mi = peer.getManagerInfo();
                final List<ReplicatorInfo> remoteReplicators = mi.replicators;
                final UUID remoteMgrId = mi.manager.id;
                final Set<UUID> remoteReplicatorIds = remoteReplicators.stream().map(rr -> rr.id).collect(Collectors.toSet());
                processor.accept(
                    new ReplicatorData(
                        mgr,
                        localMgrApiUrl,
                        localMgrSha,
                        localReplicators,
                        localReplicatorIds,
                        peer,
                        remoteManager,
                        remoteMgrId,
                        remoteMgrApiUrl,
                        remoteMgrSha,
                        remoteReplicators,
                        remoteReplicatorIds
                    )
                );
            }
        }
    }

    /**
     * Holds everything both direction loops need. The mgr and peer clients inside it are usable
     * only during processor.accept, before processPairOperation closes them.
     */
    private static class ReplicatorData {
        public ReplicatorData(ManagerClient mgr, String localMgrApiUrl, String localMgrSha, List<ReplicatorInfo> localReplicators, Set<UUID> localReplicatorIds, PeerClient peer, ManagerEndpoint remoteManager, UUID remoteMgrId, String remoteMgrApiUrl, String remoteMgrSha, List<ReplicatorInfo> remoteReplicators, Set<UUID> remoteReplicatorIds) {
            this.mgr = mgr;
            this.localMgrApiUrl = localMgrApiUrl;
            this.localMgrSha = localMgrSha;
            this.localReplicators = localReplicators;
            this.localReplicatorIds = localReplicatorIds;
            this.peer = peer;
            this.remoteManager = remoteManager;
            this.remoteMgrId = remoteMgrId;
            this.remoteMgrApiUrl = remoteMgrApiUrl;
            this.remoteMgrSha = remoteMgrSha;
            this.remoteReplicators = remoteReplicators;
            this.remoteReplicatorIds = remoteReplicatorIds;
        }

        public final ManagerClient mgr;
        public final String localMgrApiUrl;
        public final String localMgrSha;
        public final List<ReplicatorInfo> localReplicators;
        public final Set<UUID> localReplicatorIds;
        public final PeerClient peer;
        public final ManagerEndpoint remoteManager;
        public final UUID remoteMgrId;
        public final String remoteMgrApiUrl;
        public final String remoteMgrSha;
        public final List<ReplicatorInfo> remoteReplicators;
        public final Set<UUID> remoteReplicatorIds;
    }

    /**
     * Phase one gets a pairing cookie from the remote manager. An already-paired replicator has
     * its cookie reset; otherwise a new replicator with the same owner, site and description is
     * registered there. Phase two gives that cookie, with the remote manager's URL and certificate
     * hash, to the local replicator through the local manager. A phase-one failure changes nothing
     * and returns. A phase-two failure removes a newly created remote entry by its cookie.
     */
    protected void pairRemoteMgr(
        JobExecution<?> execution, boolean alreadyPaired,
        String remoteSite, ManagerClient mgr, PeerClient peer,
        ReplicatorInfo replicatorInfo,
        String mgrUrl, String mgrSha
    ) {
        execution.touch();
        ReplicatorInfo otherSiteReplicator;
        try {
            if (alreadyPaired) {
                otherSiteReplicator = peer.peer.resetReplicatorCookie(replicatorInfo.id);
            } else {
                otherSiteReplicator = peer.peer.newReplicator(new NewReplicatorRequest(
                    null,
                    replicatorInfo.owner,
                    replicatorInfo.site,
                    replicatorInfo.description,
                    null
                ));
            }
        } catch (Exception e) {
            log.warn("Phase one failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e);
            // The warning names the remote site plus the local replicator's API URL, id and site.
            execution.onWarning(new CrossPairException(
                    mgrUrl,
                    remoteSite,
                    replicatorInfo.apiUrl,
                    replicatorInfo.id.toString(),
                    replicatorInfo.site
            ), e);
            return;
        }

        execution.touch();
        try {
            // Here mgrUrl and mgrSha belong to the remote manager, so the local replicator gains
            // the remote manager as an additional manager, presented with the phase-one cookie.
            mgr.additionalManagerForReplicator(replicatorInfo.id, new AdditionalManagerRequest(mgrUrl, mgrSha, otherSiteReplicator.pairingCookie));
        } catch (Exception e) {
            log.warn("Phase two failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e);
            execution.onWarning(new CrossPairException(
                    mgrUrl,
                    remoteSite,
                    replicatorInfo.apiUrl,
                    replicatorInfo.id.toString(),
                    replicatorInfo.site
            ), e);
            if (!alreadyPaired) { // if already paired we are reusing the existing remote replica: don't nuke it
                try {
                    // Cleanup is best effort: a failure here is only logged, since the phase-two
                    // warning has already been raised.
                    peer.peer.removeReplicatorByCookie(otherSiteReplicator.pairingCookie);
                } catch (Exception e1) {
                    log.warn("Phase two cleanup failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e1);
                }
            }
        }
    }

    /**
     * Phase one deletes the remote manager's entry for this local replicator. A half-paired entry
     * is deleted by pairing cookie and the method stops there; any other entry is deleted by id.
     * Phase two detaches manager mgrId, the remote manager, from the local replicator. A phase-one
     * failure skips phase two, so the local replicator keeps the remote manager in its list.
     */
    protected void unpairRemoteMgr(
        JobExecution<?> execution,
        String remoteSite, ManagerClient mgr, PeerClient peer,
        ReplicatorInfo replicatorInfo,
        UUID mgrId,
        String mgrUrl
    ) {
        execution.touch();
        try {
            // A half-paired replicator may have a null id, so only removal by cookie is used for
            // it, and the id-based calls below are skipped.
            if (isHalfPairedReplicator(replicatorInfo)) {
                peer.peer.removeReplicatorByCookie(replicatorInfo.pairingCookie);
                return;
            }
            peer.peer.removeReplicator(replicatorInfo.id);
        } catch (Exception e) {
            log.warn("Phase one failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e);
            // String.valueOf keeps the warning from throwing when a half-paired replicator has a
            // null id.
            execution.onWarning(new CrossUnpairException(
                mgrUrl,
                remoteSite,
                replicatorInfo.apiUrl,
                String.valueOf(replicatorInfo.id),
                replicatorInfo.site
            ), e);
            return;
        }

        execution.touch();
        try {
            mgr.removeManagerForReplicator(replicatorInfo.id, mgrId);
        } catch (Exception e) {
            log.warn("Phase two failure for local replicator " + replicatorInfo.id + " and the manager at site " + remoteSite, e);
            execution.onWarning(new CrossUnpairException(
                mgrUrl,
                remoteSite,
                replicatorInfo.apiUrl,
                replicatorInfo.id.toString(),
                replicatorInfo.site
            ), e);
        }
    }

    /**
     * Reverse direction. The local manager's registration of the remote replicator is removed
     * first: by cookie when half-paired, by id otherwise. Then the peer is asked to detach the
     * local manager, mgrId, from the remote replicator. Warnings name the local site, because the
     * local manager is the side being changed.
     */
    protected void unpairLocalMgr(
        JobExecution<?> execution,
        String remoteSite, ManagerClient mgr, PeerClient peer,
        ReplicatorInfo replicatorInfo,
        UUID mgrId,
        String mgrUrl
    ) {
        execution.touch();
        try {
            if (isHalfPairedReplicator(replicatorInfo)) {
                mgr.removeReplicator(replicatorInfo.pairingCookie);
            } else {
                mgr.removeReplicator(replicatorInfo.id);
            }
        } catch (Exception e) {
            log.warn("Phase one failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e);
            execution.onWarning(new CrossUnpairException(
                mgrUrl,
                runtimeConfig.localSite(),
                replicatorInfo.apiUrl,
                String.valueOf(replicatorInfo.id),
                replicatorInfo.site
            ), e);
            return;
        }

        // Unlike unpairRemoteMgr, a half-paired entry that still has an id goes on to phase two.
        // Only a null id stops here, because removeManagerForReplicator needs it.
        if (replicatorInfo.id == null) {
            return;
        }

        execution.touch();
        try {
            peer.peer.removeManagerForReplicator(replicatorInfo.id, mgrId);
        } catch (Exception e) {
            log.warn("Phase two failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e);
            execution.onWarning(new CrossUnpairException(
                mgrUrl,
                runtimeConfig.localSite(),
                replicatorInfo.apiUrl,
                String.valueOf(replicatorInfo.id),
                replicatorInfo.site
            ), e);
        }
    }

    /**
     * Mirror of pairRemoteMgr with the sides swapped. The cookie comes from the local manager,
     * either by a cookie reset with a null second argument or by a new registration that copies
     * owner, site and description. The peer then tells the remote replicator to add the local
     * manager, using the local URL and certificate hash. A newly created local entry is removed by
     * cookie if phase two fails.
     */
    protected void pairLocalMgr(
        JobExecution<?> execution, boolean alreadyPaired,
        String remoteSite, ManagerClient mgr, PeerClient peer,
        ReplicatorInfo replicatorInfo,
        String mgrUrl, String mgrSha
    ) {
        execution.touch();
        ReplicatorInfo thisSiteReplicator;
        try {
            if (alreadyPaired) {
                thisSiteReplicator = mgr.resetReplicatorPairingCookie(replicatorInfo.id, null);
            } else {
                thisSiteReplicator = mgr.newReplicator(new NewReplicatorRequest(
                    null,
                    replicatorInfo.owner,
                    replicatorInfo.site,
                    replicatorInfo.description,
                    null
                ));
            }
        } catch (Exception e) {
            log.warn("Phase one failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e);
            // crossPair passes only replicators with a non-null id, so id.toString does not meet
            // null on that path.
            execution.onWarning(new CrossPairException(
                    mgrUrl,
                    runtimeConfig.localSite(),
                    replicatorInfo.apiUrl,
                    replicatorInfo.id.toString(),
                    replicatorInfo.site
            ), e);
            return;
        }

        execution.touch();
        try {
            peer.peer.additionalManagerForReplicator(replicatorInfo.id, new AdditionalManagerRequest(mgrUrl, mgrSha, thisSiteReplicator.pairingCookie));
        } catch (Exception e) {
            log.warn("Phase two failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e);
            execution.onWarning(new CrossPairException(
                    mgrUrl,
                    runtimeConfig.localSite(),
                    replicatorInfo.apiUrl,
                    replicatorInfo.id.toString(),
                    replicatorInfo.site
            ), e);
            if (!alreadyPaired) { // if already paired we are reusing the existing local replica: don't nuke it
                try {
                    mgr.removeReplicator(thisSiteReplicator.pairingCookie);
                } catch (Exception e1) {
                    log.warn("Phase two cleanup failure for remote replicator " + replicatorInfo.id + " at site " + remoteSite + " and the local manager.", e1);
                }
            }
        }
    }

    /**
     * Decodes the certificate string with CertUtil and hashes the result with SHA-256. This is the
     * value sent as the manager hash in AdditionalManagerRequest.
     */
    protected String certificateSha(String remoteManagerCert) {
        return hashUtil.sha256(CertUtil.decodeCert(remoteManagerCert));
    }

    protected String mgrEndpoint(MgmtEndpointConfiguration mgrEndpoint) {
        return mkUrl(mgrEndpoint.mgmtPublicAddress, mgrEndpoint.mgmtPublicPort).toString();
    }

    /**
     * A replicator counts as half-paired when it has no id yet or still holds a pairing cookie.
     * crossPair skips such entries, and the unpair methods remove them by cookie.
     */
    protected boolean isHalfPairedReplicator(ReplicatorInfo rtr) {
        return rtr.id == null || rtr.pairingCookie != null;
    }

    /**
     * MalformedURLException is wrapped in an unchecked RuntimeException, so callers need no throws
     * clause.
     */
    protected static URL mkUrl(String address, int port) {
        try {
            return new URL("https", address, port, "");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
