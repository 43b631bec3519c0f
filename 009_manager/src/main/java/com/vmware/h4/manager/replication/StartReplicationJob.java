/*
 * Starts replicating a VM from a source replicator to a destination replicator as a chain of
 * asynchronous remote tasks. execute checks the request, resolves both replicators and their LWD
 * settings, checks site permissions and disk choices, then takes a lock on the replication id and
 * goes on in onLocked. When a seed VM is given, the destination first prepares placement from the
 * seed; then the destination is set up, the replication record stored, the source set up and, with
 * a seed, the seed VM removed before the final state is captured. Each remote step returns an
 * ApiTask that nextStep chains with a progress value. newReplicationInfo is shared across the
 * steps, and onFail uses it to decide whether to stop a partly created replication.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.model.StopSettings;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.security.ManagerPeerUserDetails;
import com.vmware.h4.exceptions.common.SeedVmDiskMismatchException;
import com.vmware.h4.exceptions.common.SitesNotAllowedException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicatorInMaintenanceModeException;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.jobengine.ManagerTaskRepo;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.services.replication.RemoteReplicationProviderService;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.manager.services.RetentionPolicyService;
import com.vmware.h4.manager.util.StateResolver;
import com.vmware.h4.replicator.api.DestinationSettings;
import com.vmware.h4.replicator.api.H4ReplicationId;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.SetupDestinationResponse;
import com.vmware.h4.replicator.api.SourceSettings;
import com.vmware.h4.replicator.api.exceptions.ReplicationAlreadyEnabledException;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.PlacementInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceStateInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Acts both as the job and as its own listener, so lock release and failure cleanup live next to
 * the steps that need them.
 */
public class StartReplicationJob extends BaseReplicationJob implements Job<ReplicationInfo>,
        JobListener<ReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(StartReplicationJob.class);

    /**
     * Prefix of generated replication ids, for example "H4-" followed by a random UUID.
     */
    public static final String H4_GROUP_PREFIX = "H4-";

    @Autowired
    protected LwdSettingsRepo lwdSettingsRepo;
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected JobFactory jobFactory;
    @Autowired
    protected SourceStateRepo sourceStateRepo;
    @Autowired
    protected DestinationStateRepo destinationStateRepo;
    @Autowired
    protected StateResolver stateResolver;
    @Autowired
    protected RetentionPolicyService retentionPolicyService;
    @Autowired
    protected ManagerTaskRepo managerTaskRepo;

    protected final StartReplicationSettings settings;
    /**
     * Starts as a fresh random id but may be replaced in discoverSourceVm by a dormant
     * replication's id; that happens before the lock is taken, so the lock, the workflow info and
     * every remote call use the final value.
     */
    protected String replicationId = H4_GROUP_PREFIX + UUID.randomUUID();
    /**
     * Passed to the destination and source setup calls, as null when absent.
     */
    protected final Optional<String> onPremAuth;
    /**
     * Stays null until setupDestination builds the record, and is then replaced at each step;
     * onFail only triggers a stop once it is set.
     */
    protected ReplicationInfo newReplicationInfo;

    public StartReplicationJob(StartReplicationSettings settings, Optional<String> onPremAuth) {
        super();

        this.settings = settings;
        this.onPremAuth = onPremAuth;
    }

    @Override
    public ReplicationInfo execute(final JobExecution<ReplicationInfo> execution) {
        log.debug("Executing start replication job - {}", settings);
        // Progress runs 0, 10 after VM discovery, then 60, 90 and 95 through the chained remote
        // tasks.
        execution.onProgress(0);

        // for starting replications with dataConnection type PlainLWD, an extra manager
        // configuration is required
        if (LwdConnectionType.PLAIN.equals(settings.dataConnectionType)) {
            // Plain LWD traffic is accepted only when the runtime configuration allows it;
            // otherwise the request is rejected with the field name and its value.
            if (!runtimeConfig.isPlainLwdAllowed()) {
                log.error("PlainLWD is specified in the replication settings, but the "
                        + "lwd.allow.plain.traffic configuration option is set to false!");
                throw new com.vmware.h4.api.error.exceptions.BadUserInput("dataConnectionType",
                        settings.dataConnectionType.toString());
            }
        }

        // check that the vm is not already replicating
        if (replicationService.isReplicationEnabled(settings)) {
            throw new ReplicationAlreadyEnabledException();
        }
        // The source is resolved first and must have stored LwdSettings; these are later sent to
        // the destination, while the destination's settings are sent to the source.
        ReplicatorInfo source = resolveLocation(true, settings.sourceLocation);

        LwdSettings sourceLwdSettings = lwdSettingsRepo.get(source.id);
        if (sourceLwdSettings == null) {
            throw new RuntimeException("Source replicator " + source.id
                    + " has no LwdSettings!");
        }

        ReplicatorInfo destination = resolveLocation(false, settings.destinationLocation);

        LwdSettings destinationLwdSettings = lwdSettingsRepo.get(destination.id);
        if (destinationLwdSettings == null) {
            throw new RuntimeException("Destination replicator " + destination.id
                    + " has no LwdSettings!");
        }

        // Both site checks use the source replicator's site.
        checkStartAllowed(source.site);
        checkPeerAndSourceSitesMatch(source.site);
        // Retention rules are validated before any remote call is made.
        retentionPolicyService.validateRetentionRules(settings.retentionPolicy);
        // Must run before the lock below, because it may change replicationId.
        VmInfo sourceVm = discoverSourceVm(source);
        log.debug("Discovered source vm - {}", sourceVm);
        execution.onProgress(10);
        // Excluded disk keys are checked against the discovered VM; disk placement is checked only
        // when the request carries an explicit placement.
        validateExcludedDisks(sourceVm, settings.excludedDiskKeys);
        if (settings.replicationPlacement != null) {
            validateDiskPlacement(sourceVm, settings.excludedDiskKeys, settings.replicationPlacement.disks);
        }

        // Copy of the settings carrying the resolved replicator ids; later steps read vcId, vmId
        // and excluded disks from this copy, but the remote calls still read most fields from
        // settings.
        final StartReplicationSettings replicationSettingsWithReplicatorIds =
                settings.withReplicatorIds(source.id, destination.id);
        // All remaining steps run under a lock keyed by the replication id; onCompleted releases
        // it.
        return lock(replicationId, execution, (task) -> {
            return onLocked(execution, sourceVm, source, destination, sourceLwdSettings,
                    destinationLwdSettings, replicationSettingsWithReplicatorIds);
        });
    }

    /**
     * Applies only in V2V mode. It passes when the local site is allowed, or when peerSite is
     * non-blank, not the local site and the peer manager reports itself allowed; otherwise
     * SitesNotAllowedException is thrown, for example with a blank peerSite and a local site that
     * is not allowed.
     */
    protected void checkStartAllowed(String peerSite) {
        if (!runtimeConfig.isV2V()) {
            return;
        } else if (runtimeConfig.isSiteAllowed()) {
            log.debug("Local V2V site is allowed to start a replication.");
            return;
        }

        if (!StringUtils.isBlank(peerSite) && !runtimeConfig.isLocalSite(peerSite)) {
            // The peer client is closed by try-with-resources once the query returns.
            try (ManagerPeerClient peer = peerConnector.acquire(peerSite)) {
                if (peer.isSiteAllowed().isAllowed) {
                    log.debug("Peer V2V site '{}' is allowed to start a replication.", peerSite);
                    return;
                }
            }
        }

        log.error("Both V2V sites are not allowed to start a replication.");
        throw new SitesNotAllowedException();
    }

    /**
     * Checked only when the caller is a manager peer: the source site must equal that peer's site,
     * so a peer at site "a" asking to replicate from site "b" is rejected.
     */
    protected void checkPeerAndSourceSitesMatch(String sourceSite) {
        Optional<ManagerPeerUserDetails> peerOpt = securityHolder.getManagerPeerDetailsOptional();
        if (peerOpt.isEmpty()) {
            return; // If we are not a peer don't check
        }

        ManagerPeerUserDetails peer = peerOpt.get();
        if (!sourceSite.equals(peer.getSite())) {
            log.error("Peer '{}' is trying to start replication with a source site '{}'", peer.getSite(), sourceSite);
            throw new RuntimeException("Attempting to start a peer (" + peer.getSite() + ") initiated replication on a non-peer site (" + sourceSite + ")");
        }
    }

    /**
     * Reads the VM through the source replicator. With optimize-reverse, it also asks that
     * replicator for a replication already configured for the VM and adopts its id; errors in that
     * lookup are logged and ignored, so the random id is kept.
     */
    protected VmInfo discoverSourceVm(ReplicatorInfo source) {
        VmInfo sourceVm;
        try (ReplicatorClient client = replicatorConnector.acquire(source)) {
            sourceVm = client.getVm(currentOwner(), settings.vcId, settings.vmId);

            // When optimizing reverse, reuse the id of the dormant replication configured
            // for this vm on the source replicator
            if (runtimeConfig.isOptimizeReverse()) {
                try {
                    H4ReplicationId dormantReplicationId = client.getConfiguredReplication(currentOwner(), settings.vcId, settings.vmId);
                    if (dormantReplicationId != null && dormantReplicationId.id != null) {
                        // The task record is moved from the old id to the dormant id before the
                        // field changes, so it keeps matching the workflow.
                        managerTaskRepo.updateWorkflowResourceId(replicationId, dormantReplicationId.id);
                        this.replicationId = dormantReplicationId.id; // MUST override the existing replication-id to optimize reverse
                    }
                } catch (Exception ex) {
                    log.error("Error retrieving replication ", ex);
                }
            }
        }

        return sourceVm;
    }

    /**
     * With a seed VM, placement comes from the seed; without one, the destination is set up with
     * the request's own placement, which may be null, and no failover placement.
     */
    protected ReplicationInfo onLocked(JobExecution<ReplicationInfo> execution, VmInfo sourceVm, ReplicatorInfo source, ReplicatorInfo destination,
                                       LwdSettings sourceLwdSettings, LwdSettings destinationLwdSettings, StartReplicationSettings replicationSettings) {
        if (replicationSettings.seedVm != null) {
            return obtainPlacementInfo(execution, sourceVm, source, destination, sourceLwdSettings,
                    destinationLwdSettings, replicationSettings);
        } else {
            return setupDestination(execution, sourceVm, source, destination, sourceLwdSettings,
                    destinationLwdSettings, replicationSettings, settings.replicationPlacement,
                    null);
        }
    }

    /**
     * Asks the destination to prepare placement from the seed VM; when that task completes, the
     * seed's disk keys must match the source VM's, and then the destination is set up with both
     * the replication and the failover placement from the seed.
     */
    protected ReplicationInfo obtainPlacementInfo(JobExecution<ReplicationInfo> execution, VmInfo sourceVm, ReplicatorInfo source,
                                                  ReplicatorInfo destination, LwdSettings sourceLwdSettings, LwdSettings destinationLwdSettings,
                                                  StartReplicationSettings replicationSettings) {
        log.debug("Obtaining seed placement info");

        ApiTask<PlacementInfo> task = null;

        // prepare the placement from the seed vm
        try (ReplicatorClient replicator = replicatorConnector.acquire(destination)) {
            task = replicator.seedVmPlacementPrepare(settings.seedVm.vcId,
                    settings.seedVm.moId);
        }

        return nextStep(execution, task, destination.id, 10, placementInfo -> {
            validateSeedVmDisks(sourceVm.disks, placementInfo.replicationPlacement.disks);
            return setupDestination(execution, sourceVm, source, destination, sourceLwdSettings,
                    destinationLwdSettings, replicationSettings, placementInfo.replicationPlacement,
                    placementInfo.failoverPlacement);
        });
    }

    protected ReplicationInfo setupDestination(JobExecution<ReplicationInfo> execution, VmInfo sourceVm, ReplicatorInfo source, ReplicatorInfo destination,
                                               LwdSettings sourceLwdSettings, LwdSettings destinationLwdSettings, StartReplicationSettings replicationSettings,
                                               ReplicationPlacement placementInfo, FailoverPlacement failoverPlacement) {

        // If there's placement info, then add the recovered content ids to the disk placements
        if (placementInfo != null) {
            // Recovered content ids come from the local replication service or, when acting for a
            // manager peer, from that peer's manager.
            Optional<ManagerPeerUserDetails> peerOpt = securityHolder.getManagerPeerDetailsOptional();
            Map<UUID, String> storedContentIds;
            if (peerOpt.isEmpty()) {
                storedContentIds =
                        replicationService.getRecoveredContentIds(replicationSettings.vcId, replicationSettings.vmId);
            } else {
                ManagerPeerUserDetails peer = peerOpt.get();
                storedContentIds =
                        new RemoteReplicationProviderService(peerConnector,
                                peer.getSite()).getRecoveredContentIds(replicationSettings.vcId,
                                replicationSettings.vmId);
            }

            // Maps each source disk key to its stored content id, looked up by disk uuid, for
            // example key 2000 with uuid U stored as "c1" gives 2000 to "c1"; disks without a
            // stored id map to null. A HashMap collect is used because Collectors.toMap rejects
            // null values.
            HashMap<Integer, String> placementContentIds =
                    sourceVm.disks.stream().collect(HashMap::new, (m, v) -> {
                        m.put(v.diskKey, storedContentIds.get(v.uuid));
                    }, HashMap::putAll);

            // Each placed disk gets the content id for its disk key, or null when the source has
            // none.
            List<DiskPlacement> diskPlacements =
                    placementInfo.disks.stream()
                            .map(p -> p.withContentId(placementContentIds.get(p.diskKey)))
                            .collect(Collectors.toList());
            placementInfo = placementInfo.withDisks(diskPlacements);
        }

        Set<UUID> excludedDisks = getExcludedDisks(sourceVm, replicationSettings.excludedDiskKeys);

        // The record starts without states, with the job task's start time, and is flagged
        // encrypted when the source VM has a crypto key.
        newReplicationInfo =
                new ReplicationInfo(replicationId, sourceVm.name,
                        replicationSettings.toReplicationSettings(), super.currentOwner(),
                        null, null, execution.task.startTime,
                        null, null, Boolean.valueOf(sourceVm.cryptoKey != null));

        // The early isReplicationEnabled check can race with another start; the unique constraint
        // on the VM turns such a duplicate into ReplicationAlreadyEnabledException, and any other
        // integrity violation is rethrown.
        try {
            replicationRepo.add(newReplicationInfo, excludedDisks);
        } catch (DataIntegrityViolationException e) {
            if (e.getCause() instanceof ConstraintViolationException
                    && "uk_replication_settings_vm".equals(((ConstraintViolationException)e.getCause()).getConstraintName())) {
                throw new ReplicationAlreadyEnabledException();
            }
            throw e;
        }

        // Names the workflow resource after the VM once the record exists.
        managerTaskRepo.updateWorkflowResourceName(this.replicationId, newReplicationInfo.vmName);

        ApiTask<SetupDestinationResponse> task;
        // A null startPaused is sent as false, here and in the source setup.
        try (ReplicatorClient client = replicatorConnector.acquire(destination)) {
            task = client.setupDestination(currentOwner(), onPremAuth.orElse(null),
                    new DestinationSettings(replicationId, sourceVm, settings.rpo, sourceLwdSettings,
                            placementInfo, failoverPlacement, settings.dataConnectionType,
                            new ArrayList<>(excludedDisks), settings.retentionPolicy,
                            settings.autopinInstances, settings.targetDiskType, settings.archiveSettings,
                            settings.startPaused != null ? settings.startPaused.booleanValue() : false,
                            settings.shadowVmId));
        }

        log.debug("Setup destination task: {}", task);
        // When the destination task completes, the chain continues at progress 60 with the source
        // setup.
        return nextStep(execution, task, destination.id, 60, taskResult -> {
            return destinationSetupCompleted(execution, source, destination, replicationId,
                    destinationLwdSettings, taskResult);
        });
    }

    //check that disk keys match in source and seed vm disks
    private void validateSeedVmDisks(List<DiskInfo> sourceVmDisks,
                                     List<DiskPlacement> seedVmDisks) {
        // Keys are compared as sets, so order and duplicates are ignored; source keys {2000, 2001}
        // against seed keys {2000} throw the mismatch exception.
        Set<Integer> sourceVmDiskKeys =
                sourceVmDisks.stream().map(s -> s.diskKey).collect(Collectors.toSet());
        Set<Integer> seedVmDiskKeys =
                seedVmDisks.stream().map(s -> s.diskKey).collect(Collectors.toSet());
        if (!sourceVmDiskKeys.equals(seedVmDiskKeys)) {
            throw new SeedVmDiskMismatchException();
        }
    }

    /**
     * Stores the destination state, merges the placement returned by the destination into the
     * record's settings, then sets up the source with the disks the destination reported and the
     * destination's LWD settings.
     */
    protected ReplicationInfo destinationSetupCompleted(JobExecution<ReplicationInfo> execution,
                                                        ReplicatorInfo source, ReplicatorInfo destination, String groupId, LwdSettings destLwdSettings,
                                                        SetupDestinationResponse destinationResponse) {
        log.debug("Destination setup for group {} was successful: {}", groupId, destinationResponse);
        destinationStateRepo.update(destination.id, Collections.singletonList(destinationResponse.destinationReplicationState));
        newReplicationInfo =
                newReplicationInfo
                        .withSettings(newReplicationInfo.settings.withPlacement(destinationResponse.placement));

        newReplicationInfo = newReplicationInfo.withDestinationState(new DestinationStateInfo(destinationResponse.destinationReplicationState));

        // Setup Source
        execution.onProgress(60);
        ApiTask<SourceReplicationState> task;
        try (ReplicatorClient client = replicatorConnector.acquire(source)) {
            task = client.setupSource(currentOwner(), onPremAuth.orElse(null), new SourceSettings(settings.vcId, settings.vmId, groupId,
                    settings.rpo, settings.dataConnectionType, settings.quiesced,
                    destinationResponse.disks, destLwdSettings,
                    settings.startPaused != null ? settings.startPaused.booleanValue() : false));
        }
        log.debug("Setup source task: {}", task);
        // The source state is stored under the source replicator id from the record's settings;
        // the seed VM step runs only when a seed VM was used.
        return nextStep(execution, task, source.id, 90, sourceState -> {
            sourceStateRepo.update(newReplicationInfo.settings.sourceLocation.replicatorId,
                    Collections.singletonList(sourceState));
            ReplicationInfo updatedReplication = newReplicationInfo.withSourceState(new SourceStateInfo(sourceState));
            if (settings.seedVm != null) {
                return unregisterSeedVm(execution, destination, updatedReplication);
            } else {
                return finishStart(execution, updatedReplication);
            }
        });
    }

    /**
     * Replicators at API 4.4 or later delete the seed VM files for this replication; older ones
     * only unregister the seed VM from inventory.
     */
    protected ReplicationInfo unregisterSeedVm(JobExecution<ReplicationInfo> execution, ReplicatorInfo destination, ReplicationInfo updatedReplication) {
        ApiTask<Void> task;
        try (ReplicatorClient client = replicatorConnector.acquire(destination)) {
            if (ApiVersion.isValidSince("4.4", client.apiVersion)) {
                task = client.deleteSeedVmFiles(replicationId, settings.seedVm.vcId, settings.seedVm.moId, currentOwner());
            } else {
                task = client.inventoryVmUnregister(settings.seedVm.vcId, settings.seedVm.moId);
            }
        }
        return nextStep(execution, task, destination.id, 95, taskResult -> {
            return finishStart(execution, updatedReplication);
        });
    }

    protected ReplicationInfo finishStart(JobExecution<ReplicationInfo> execution, ReplicationInfo newReplicationInfo) {
        // The job's result is the state captured by the resolver, not the record built in earlier
        // steps.
        return stateResolver.captureState(newReplicationInfo);
    }

    /**
     * An explicit replicator id wins: it must match the given site if any, have an API URL and not
     * be in maintenance mode. Without an id, a replicator is chosen by site for the current owner
     * and admin flag; with neither, BadUserInput names the missing field.
     */
    protected ReplicatorInfo resolveLocation(boolean source, ReplicationLocation location) {
        if (location.replicatorId != null) {
            ReplicatorInfo replicator = findReplicator(location.replicatorId);
            if (location.site != null && !replicator.site.equals(location.site)) {
                // A site mismatch is reported as replicator not found, the same as a blank API
                // URL.
                throw new ReplicatorNotFoundException(location.replicatorId.toString());
            }
            if (StringUtils.isBlank(replicator.apiUrl)) {
                throw new ReplicatorNotFoundException(location.replicatorId.toString());
            }
            if (replicator.isInMaintenanceMode) {
                throw new ReplicatorInMaintenanceModeException(replicator.id.toString());
            }
            return replicator;
        } else if (location.site != null) {
            ReplicatorInfo replicator = source ?
                    replicatorRepo.getSrcReplicatorForHbrReplication(currentOwner(), location.site, isAdmin()) :
                    replicatorRepo.getDstReplicatorForHbrReplication(currentOwner(), location.site, isAdmin());

            log.debug("Using {} replicator {}", source ? "source" : "destination", replicator);
            return replicator;
        }
        throw new BadUserInput(source ? "sourceLocation.site" : "destinationLocation.site", "null");
    }

    @Override
    public void onCompleted(Task<ReplicationInfo> completedTask) {
        releaseLock();
    }

    @Override
    public void onFail(Exception e) {
        // Nothing is stopped when the job fails before the record is created; after that, an
        // automatic stop job with automatic disk cleanup undoes the partial start.
        if (newReplicationInfo != null) {
            jobFactory.autoStopReplicationJob(newReplicationInfo, new StopSettings(DiskCleanup.AUTO));
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Uses the current replicationId, which may be the adopted dormant id.
        return new WorkflowInfo("start", "replication", replicationId);
    }
}
