/*
 * Builds replication summaries, counted per VM replication or per vApp, for either a local user or
 * admin or a calling peer site. The public entry points branch on whether the caller is a peer and
 * load the matching VmReplication records from the repository. They then ask the manager for HBR
 * and DM state summaries for the same sites and owners, merge the two, and sort each replication
 * into one status bucket. An empty replication list returns the zero summary without contacting
 * the manager. Each manager call acquires its own client and closes it through try-with-resources.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.api.model.peer.SiteType;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummary;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummaryIds;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummaryRequest;
import com.vmware.h4.manager.client.ManagerClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ReplicationsSummaryService {

    static private final Logger log = LoggerFactory.getLogger(ReplicationsSummaryService.class);

    /**
     * Returned whenever no replications match, so the manager is never queried with empty site and
     * owner sets.
     */
    static private final ReplicationsSummary EMPTY_SUMMARY = new ReplicationsSummary(0,0,0,0,0,0);
    /**
     * The id-set counterpart of the zero summary: all six sets are empty and immutable.
     */
    public static final ReplicationsSummaryIds EMPTY_SUMMARY_IDS = new ReplicationsSummaryIds(Collections.emptySet(), Collections.emptySet(),
            Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), Collections.emptySet());

    /**
     * Every branch depends on this holder, which says whether the caller is a peer or an admin and
     * supplies the principal and the peer details.
     */
    protected final C4SecurityHolder securityHolder;
    protected final RuntimeConfig runtimeConfig;
    protected final VmReplicationRepo vmReplicationRepo;
    protected final VcSiteRepo vcSiteRepo;
    protected final PeerRepo peerRepo;
    /**
     * Supplies manager clients, either bound to one owner through acquire or with admin rights
     * through acquireAdmin.
     */
    protected final ManagerConnector managerConnector;
    protected final PeerConnector peerConnector;

    public ReplicationsSummaryService(C4SecurityHolder securityHolder, RuntimeConfig runtimeConfig, VmReplicationRepo vmReplicationRepo, VcSiteRepo vcSiteRepo, PeerRepo peerRepo, ManagerConnector managerConnector, PeerConnector peerConnector) {
        this.securityHolder = securityHolder;
        this.runtimeConfig = runtimeConfig;
        this.vmReplicationRepo = vmReplicationRepo;
        this.vcSiteRepo = vcSiteRepo;
        this.peerRepo = peerRepo;
        this.managerConnector = managerConnector;
        this.peerConnector = peerConnector;
    }

    /**
     * Peer callers are filtered by source org and local callers by destination org; the other
     * argument is ignored. vApp summaries count distinct vappReplicationId values, not VM
     * replications.
     */
    public ReplicationsSummary vappReplicationsSummary(Optional<String> sourceOrg, Optional<String> destinationOrg) {
        return securityHolder.isPeer() ?
                vappReplicationsSummaryPeer(sourceOrg) :
                vappReplicationsSummaryLocal(destinationOrg);
    }

    private ReplicationsSummary vappReplicationsSummaryLocal(Optional<String> destinationOrg) {
        // Only replications whose source and destination site types are both vcloud are counted
        // for vApps.
        List<VmReplication> allReplications = getVmReplicationsLocal(destinationOrg, Optional.of(SiteType.vcloud), Optional.of(SiteType.vcloud));
        if (allReplications.isEmpty()) {
            return EMPTY_SUMMARY;
        }

        ReplicationsStateSummary h4Replications = getVmReplicationStateSummary(allReplications, Optional.empty());
        return buildVappReplicationsSummary(allReplications, h4Replications);
    }

    private ReplicationsSummary vappReplicationsSummaryPeer(Optional<String> sourceOrg) {
        // vCenter peers are rejected, so only cloud peers reach the admin manager queries below.
        if (isVcPeer()) {
            log.error("This is available only to cloud peers.");
            throw new PermissionDeniedException();
        }

        PeerUserDetails peerDetails = securityHolder.getPeerUserDetails();
        List<VmReplication> allReplications = getVmReplicationsCloudPeer(sourceOrg);
        if (allReplications.isEmpty()) {
            return EMPTY_SUMMARY;
        }

        // Owners are built from the destination org and site of each replication.
        Set<String> owners = allReplications.stream().map(r -> OwnerUtils.buildOwner(r.destinationInfo.org, r.destinationInfo.site)).collect(Collectors.toSet());

        // The admin client is scoped to the peer site as source, the local site as destination,
        // and the owners collected above; no RPO threshold is passed.
        ReplicationsStateSummary hbrReplicationStateSummary = getHbrReplicationStateSummaryAdmin(Collections.singleton(peerDetails.peerSite),
                Collections.singleton(runtimeConfig.localSite()), owners, Optional.empty());
        ReplicationsStateSummary dmReplicationStateSummary = getDmReplicationStateSummaryAdmin(Collections.singleton(peerDetails.peerSite),
                Collections.singleton(runtimeConfig.localSite()), owners);
        // The DM summary is merged in so that DM replications can be classified too, not only HBR
        // ones.
        ReplicationsStateSummary summary = mergeSummaries(hbrReplicationStateSummary, dmReplicationStateSummary);

        return buildVappReplicationsSummary(allReplications, summary);
    }


    public ReplicationsSummary vmReplicationsSummary(Optional<String> sourceOrg,
            Optional<String> destinationOrg, Optional<SiteType> sourceSiteType,
            Optional<SiteType> destinationSiteType) {
        // A peer call uses sourceOrg and destinationSiteType; a local call uses destinationOrg and
        // both site types.
        return securityHolder.isPeer() ?
                vmReplicationsSummaryPeer(sourceOrg, destinationSiteType) :
                vmReplicationsSummaryLocal(destinationOrg, sourceSiteType, destinationSiteType);
    }

    private ReplicationsSummary vmReplicationsSummaryLocal(Optional<String> destinationOrg, Optional<SiteType> sourceSiteType, Optional<SiteType> destinationSiteType) {
        List<VmReplication> allReplications = getVmReplicationsLocal(destinationOrg, sourceSiteType, destinationSiteType);
        if (allReplications.isEmpty()) {
            return EMPTY_SUMMARY;
        }

        ReplicationsStateSummary h4Replications = getVmReplicationStateSummary(allReplications, Optional.empty());
        return buildVmReplicationsSummary(allReplications, h4Replications);
    }

    /**
     * @return ReplicationsStateSummary of HBR and DM replications, filtered for all replications provided.
     */
    public ReplicationsStateSummary getVmReplicationStateSummary(List<VmReplication> replications, Optional<Integer> rpoViolationThreshold) {
        // Rejects null or empty input because the site and owner sets built below would otherwise
        // be empty. Works for admins and owners alike, and callers outside this class may pass an
        // RPO violation threshold.
        if(replications == null || replications.isEmpty()){
            log.error("At least one replication needed to collect summary.");
            throw new IllegalArgumentException("replications can't be empty");
        }

        boolean isAdmin = securityHolder.isAdmin();

        String owner = securityHolder.getPrincipal();

        // vCenter site ids visible to this caller; for admins they decide which side of each
        // replication provides the owner.
        Set<String> vcSites = vcSiteRepo.allIds(owner, isAdmin);
        Set<String> sourceSites = new HashSet<>();
        Set<String> destSites = new HashSet<>();
        Set<String> owners = new HashSet<>();
        for(VmReplication r : replications){
            sourceSites.add(r.sourceInfo.site);
            destSites.add(r.destinationInfo.site);

            String replOwner;
            if (isAdmin) {
                // When the destination is a vCenter site, the owner comes from the source org and
                // site, otherwise from the destination. Example: source cloud site A with org X
                // and destination vCenter site V give buildOwner(X, A).
                if (vcSites.contains(r.destinationInfo.site)) {
                    replOwner = OwnerUtils.buildOwner(r.sourceInfo.org, r.sourceInfo.site);
                } else {
                    replOwner = OwnerUtils.buildOwner(r.destinationInfo.org, r.destinationInfo.site);
                }
            } else {
                // Non-admins use the stored owner, but the manager calls below take the principal
                // instead of this set.
                replOwner = r.owner;
            }
            owners.add(replOwner);
        }

        ReplicationsStateSummary hbrReplicationStateSummary;
        ReplicationsStateSummary dmReplicationStateSummary;
        if (isAdmin) {
            hbrReplicationStateSummary = getHbrReplicationStateSummaryAdmin(sourceSites, destSites, owners, rpoViolationThreshold);
            dmReplicationStateSummary = getDmReplicationStateSummaryAdmin(sourceSites, destSites, owners);
        } else {
            // Non-admin queries use a client bound to the principal and pass no owner filter.
            hbrReplicationStateSummary = getHbrReplicationStateSummary(sourceSites, destSites, owner, rpoViolationThreshold);
            dmReplicationStateSummary = getDmReplicationStateSummary(sourceSites, destSites, owner);
        }

        return mergeSummaries(hbrReplicationStateSummary, dmReplicationStateSummary);
    }

    private ReplicationsSummary vmReplicationsSummaryPeer(Optional<String> sourceOrg, Optional<SiteType> destinationSiteType) {
        PeerUserDetails peerDetails = securityHolder.getPeerUserDetails();
        Set<String> sourceSites = new HashSet<>();
        Set<String> destinationSites = new HashSet<>();
        Set<String> owners = new HashSet<>();
        List<VmReplication> allReplications;
        // A vCenter peer sees replications owned by its org at the local site. Direction comes
        // from destinationSiteType: vcenter means local to peer, any other value means peer to
        // local, and absent allows both directions.
        if (isVcPeer()) {
            if (destinationSiteType.isPresent()) {
                if (SiteType.vcenter == destinationSiteType.get()) {
                    sourceSites.add(runtimeConfig.localSite());
                    destinationSites.add(peerDetails.peerSite);
                } else {
                    sourceSites.add(peerDetails.peerSite);
                    destinationSites.add(runtimeConfig.localSite());
                }
            } else {
                sourceSites.add(runtimeConfig.localSite());
                sourceSites.add(peerDetails.peerSite);
                destinationSites.add(runtimeConfig.localSite());
                destinationSites.add(peerDetails.peerSite);
            }

            String owner = OwnerUtils.buildOwner(peerDetails.org, runtimeConfig.localSite());
            owners.add(owner);
            // The repository lookup matches the owner and both site sets built above.
            allReplications = vmReplicationRepo.findByOwnerAndSourceSitesAndDestSites(owner, sourceSites, destinationSites);
        } else {
            // A cloud peer is always the source and the local site the destination; owners come
            // from each replication's destination org and site.
            allReplications = getVmReplicationsCloudPeer(sourceOrg);
            allReplications.stream().map(r -> OwnerUtils.buildOwner(r.destinationInfo.org, r.destinationInfo.site)).forEach(owners::add);
            sourceSites.add(peerDetails.peerSite);
            destinationSites.add(runtimeConfig.localSite());
        }

        // The check comes after the lookup because the sets above are needed for the lookup
        // itself.
        if (allReplications.isEmpty()) {
            return EMPTY_SUMMARY;
        }

        // Peer callers always use the admin client, whatever their role at the peer.
        ReplicationsStateSummary hbrReplicationStateSummary = getHbrReplicationStateSummaryAdmin(sourceSites, destinationSites, owners, Optional.empty());
        ReplicationsStateSummary dmReplicationStateSummary = getDmReplicationStateSummaryAdmin(sourceSites, destinationSites, owners);
        ReplicationsStateSummary summary = mergeSummaries(hbrReplicationStateSummary, dmReplicationStateSummary);
        return buildVmReplicationsSummary(allReplications, summary);
    }

    private List<VmReplication> getVmReplicationsLocal(Optional<String> destinationOrg, Optional<SiteType> sourceSiteType, Optional<SiteType> destinationSiteType) {
        boolean isAdmin = securityHolder.isAdmin();
        String owner = securityHolder.getPrincipal();

        // The repository applies the admin or owner scoping; this method only supplies the
        // caller's identity.
        return vmReplicationRepo.listReplicationsForSummary(isAdmin, owner, destinationOrg, sourceSiteType, destinationSiteType);
    }

    private List<VmReplication> getVmReplicationsCloudPeer(Optional<String> sourceOrg) {
        PeerUserDetails peerDetails = securityHolder.getPeerUserDetails();
        boolean isPeerAdmin = securityHolder.isPeerAdmin();
        // A peer admin may narrow the result by sourceOrg, and an empty string is passed when none
        // is given; a non-admin peer is always limited to its own org.
        return vmReplicationRepo.findBySourceSiteAndSourceOrg(isPeerAdmin, peerDetails.peerSite,
                isPeerAdmin ? sourceOrg.orElse("") : peerDetails.peerOrg);
    }

    public ReplicationsStateSummary getHbrReplicationStateSummary(Set<String> sourceSites, Set<String> destSites,
            String owner, Optional<Integer> rpoViolationThreshold) {
        // Sends an empty owner set, so scoping relies on the client acquired for the owner.
        try (ManagerClient mgr = managerConnector.acquire(owner)) {
            return mgr.getReplicationsStateSummary(new ReplicationsStateSummaryRequest(
                    sourceSites, destSites, Collections.emptySet()), rpoViolationThreshold);
        }
    }

    public ReplicationsStateSummary getDmReplicationStateSummary(Set<String> sourceSites, Set<String> destSites,
            String owner) {
        // Same request shape as the HBR call, but it asks for the DM state summary and takes no
        // RPO threshold.
        try (ManagerClient mgr = managerConnector.acquire(owner)) {
            return mgr.getDmReplicationsStateSummary(new ReplicationsStateSummaryRequest(
                    sourceSites, destSites, Collections.emptySet()));
        }
    }

    private ReplicationsStateSummary getHbrReplicationStateSummaryAdmin(Set<String> sourceSites, Set<String> destSites,
                                                                        Set<String> owners, Optional<Integer> rpoViolationThreshold) {
        // The admin client needs the explicit owner set to limit the result.
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            return mgr.getReplicationsStateSummary(new ReplicationsStateSummaryRequest(sourceSites, destSites, owners), rpoViolationThreshold);
        }
    }


    private ReplicationsStateSummary getDmReplicationStateSummaryAdmin(Set<String> sourceSites,
                                                                       Set<String> destSites,
                                                                       Set<String> owners) {
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            return mgr.getDmReplicationsStateSummary(new ReplicationsStateSummaryRequest(sourceSites, destSites, owners));
        }
    }

    private ReplicationsSummary buildVappReplicationsSummary(List<VmReplication> replications,
                                                             ReplicationsStateSummary h4ReplicationsStateSummary) {
        // Ids are vappReplicationId, so the VMs of one vApp collapse into a single id. Because
        // each VM is classified on its own, one vApp id can land in several buckets, for example
        // errors and warnings.
        return buildReplicationsSummary(replications, h4ReplicationsStateSummary, r -> r.vappReplicationId)
                .toReplicationsSummary();
    }

    private ReplicationsSummary buildVmReplicationsSummary(List<VmReplication> replications,
            ReplicationsStateSummary h4ReplicationsStateSummary) {
        // Ids are the replication ids, so every VM replication is counted once in all and in at
        // most one other bucket.
        return buildReplicationsSummary(replications, h4ReplicationsStateSummary, r -> r.id)
                .toReplicationsSummary();
    }

    /**
     * State sets are always looked up by replication.id, while idProvider only chooses the id that
     * is recorded. The checks run in a fixed order (errors, finished but not started, RPO
     * violation, warning, complete, neither finished nor healthy), and the first match wins.
     * Example: a replication in both rpoViolations and warnings counts only as an RPO violation. A
     * healthy replication appears only in all.
     */
    public ReplicationsSummaryIds buildReplicationsSummary(List<VmReplication> replications,
            ReplicationsStateSummary h4ReplicationsStateSummary, Function<VmReplication, String> idProvider) {
        Set<String> all = new HashSet<>();
        Set<String> failedOver = new HashSet<>();
        Set<String> failedBack = new HashSet<>();
        Set<String> rpoViolations = new HashSet<>();
        Set<String> warnings = new HashSet<>();
        Set<String> errors = new HashSet<>();

        for(VmReplication replication : replications){
            String id = idProvider.apply(replication);

            all.add(id);
            // A manager error wins over every other state, including a completed recovery.
            if ( h4ReplicationsStateSummary.errors.contains(replication.id) ) {
                errors.add(id);
            } else if ( (RecoveryState.NOT_STARTED == replication.recoveryState) && h4ReplicationsStateSummary.finished.contains(replication.id) ) {
                // The manager reports this replication finished while recovery has not started: on
                // a local destination it counts as an error, otherwise it counts as failed back or
                // failed over depending on isReversed.
                if ( runtimeConfig.isLocalSite(replication.destinationInfo.site)) {
                    errors.add(id);
                } else {
                    if (replication.isReversed) {
                        failedBack.add(id);
                    } else {
                        failedOver.add(id);
                    }
                }
            } else if (h4ReplicationsStateSummary.rpoViolations.contains(replication.id)) {
                rpoViolations.add(id);
            } else if (h4ReplicationsStateSummary.warnings.contains(replication.id)) {
                warnings.add(id);
            } else if (RecoveryState.COMPLETE == replication.recoveryState) {
                if(replication.isReversed){
                    failedBack.add(id);
                } else {
                    failedOver.add(id);
                }
            } else if (!h4ReplicationsStateSummary.finished.contains(replication.id) && !h4ReplicationsStateSummary.healthy.contains(replication.id)) {
                errors.add(id);
            }
        }

        // The constructor order is rpoViolations, failedOver, failedBack, warnings, errors, all.
        return new ReplicationsSummaryIds(rpoViolations, failedOver, failedBack, warnings, errors, all);
    }

    private boolean isVcPeer() {
        // A vCenter peer is a peer whose site is registered in the vCenter site repository.
        return securityHolder.isPeer() && vcSiteRepo.exists(securityHolder.getPeerUserDetails().peerSite);
    }

    private ReplicationsStateSummary mergeSummaries(ReplicationsStateSummary hbrSummary, ReplicationsStateSummary dmSummary) {
        // Takes the union of the HBR and DM sets, so an id in both is kept once.
        return new ReplicationsStateSummary(
                copyAndMerge(hbrSummary.finished, dmSummary.finished),
                copyAndMerge(hbrSummary.failedBack, dmSummary.failedBack),
                copyAndMerge(hbrSummary.healthy, dmSummary.healthy),
                hbrSummary.rpoViolations, // taken from the HBR summary only
                hbrSummary.warnings, // taken from the HBR summary only
                copyAndMerge(hbrSummary.errors, dmSummary.errors));
    }

    private Set<String> copyAndMerge(Set<String> first, Set<String> second) {
        // Builds a new set so neither input summary is changed.
        return Stream.concat(first.stream(), second.stream()).collect(Collectors.toSet());
    }
}
