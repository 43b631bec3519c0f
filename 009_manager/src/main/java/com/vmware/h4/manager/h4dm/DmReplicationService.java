/*
 * Serves replication records to API callers and reconciles them with what replicators report.
 * Persisted records come from the replication repo, runtime state lives in the in-memory state
 * repo, and each record returned to callers first gets replicator connectivity errors laid over
 * it. Queries are scoped by the caller's principal and admin flag from the security holder. Each
 * replicatorSync call fills the state repo from the replicator's report and marks replications it
 * does not report as errors. On context refresh, active initial syncs are handed to the repo for
 * delay, and a scheduler keeps starting sync jobs for replications the repo reports as delayed.
 */
package com.vmware.h4.manager.h4dm;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.manager.api.exceptions.DestinationReplicationNotFoundException;
import com.vmware.h4.manager.api.exceptions.SourceReplicationNotFoundException;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.DmReplicationSettings;
import com.vmware.h4.manager.api.h4dm.DmReplicationState;
import com.vmware.h4.manager.api.h4dm.DmReplicatorSyncRequest;
import com.vmware.h4.manager.api.h4dm.DmReplicatorSyncResponse;
import com.vmware.h4.manager.api.h4dm.DmSyncSettings;
import com.vmware.h4.manager.api.h4dm.spaf.DmReplicationQuery;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummaryRequest;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class DmReplicationService {

    private static final Logger log = LoggerFactory.getLogger(DmReplicationService.class);

    @Autowired
    private PeerStateRepo replicatorStateRepo;

    @Autowired
    protected DmReplicationRepo repo;

    @Autowired
    protected DmReplicationStateRepo stateRepo;

    @Autowired
    protected H4SecurityHolder securityHolder;

    @Autowired
    protected ApiErrorProvider apiErrorProvider;

    @Autowired
    @Qualifier("dmInitialSyncScheduler")
    protected ScheduledExecutorService dmInitialSyncScheduler;

    @Autowired
    protected DmJobFactory jobFactory;

    /**
     * True when a record exists for the settings' vcId and vmId pair.
     */
    public boolean isReplicationEnabled(DmReplicationSettings settings) {
        return repo.exists(settings.vcId, settings.vmId);
    }

    /**
     * The single record is wrapped in a list so it gets the same offline-replicator overlay as
     * bulk results; get(0) is safe because the list holds exactly one item.
     */
    public DmReplicationInfo getReplication(String id) {
        return toReplicatorStateAwareReplicationInfos(
                List.of(repo.getReplication(id, currentOwner(), isAnyAdmin()))
        ).get(0);
    }

    public QueryResult<DmReplicationInfo> getPagedReplications(DmReplicationQuery query) {
        // Only the items are transformed; total, offset and limit pass through unchanged from the
        // repo result.
        QueryResult<DmReplicationInfo> result = repo.getReplications(currentOwner(), isAnyAdmin(), query);
        return new QueryResult<>(toReplicatorStateAwareReplicationInfos(result.items), result.total,
                result.offset, result.limit);
    }

    public DmReplicatorSyncResponse replicatorSync(DmReplicatorSyncRequest request) {
        // The principal of a replicator call must be its UUID; UUID.fromString throws
        // IllegalArgumentException otherwise.
        UUID replicatorId = UUID.fromString(securityHolder.getPrincipal());
        log.debug("Replications sync for replicator {}", replicatorId);
        if (log.isTraceEnabled()) {
            log.trace("Processing replication sync request {} from replicator {}", request, replicatorId);
        }

        Set<String> srcReplications = new HashSet<>();
        Set<String> dstReplications = new HashSet<>();
        // A replication whose source and destination are both on this replicator lands in both
        // sets and is handled in both roles.
        repo.findAllByReplicatorId(replicatorId).forEach(rn -> {
            if (rn.sourceLocation.replicatorId.equals(replicatorId)) srcReplications.add(rn.id);
            if (rn.destinationLocation.replicatorId.equals(replicatorId)) dstReplications.add(rn.id);
        });

        handleSrcReplications(srcReplications, request.sourceReplications);
        handleDstReplications(dstReplications, request.destinationReplications);

        // Only destination ids the manager assigns to this replicator are written, so ids reported
        // but not assigned are ignored.
        if (request.destinationReplications != null) {
            request.destinationReplications.stream()
                    .filter(r -> dstReplications.contains(r.id))
                    .forEach(r -> stateRepo.updateRecoveryInfo(r.id, r.recoveryInfo));
        }

        // The response carries the ids the manager assigns to this replicator in each role.
        return new DmReplicatorSyncResponse(srcReplications, dstReplications);
    }

    /**
     * A null report counts as empty, so every assigned id is marked error with null sync progress
     * and a not-found error. Collectors.toMap throws IllegalStateException if the report repeats
     * an id.
     */
    protected void handleSrcReplications(Set<String> mgrReplications, List<SourceDmReplicationInfo> srcReplications) {
        Map<String, SourceDmReplicationInfo> idToRep =
                srcReplications == null
                        ? Collections.emptyMap()
                        : srcReplications.stream().collect(Collectors.toMap(r -> r.id, r -> r));
        mgrReplications.stream().forEach(id -> {
            SourceDmReplicationInfo srcRep = idToRep.get(id);
            if (srcRep != null) {
                stateRepo.updateState(srcRep.id, srcRep.state);
            } else {
                stateRepo.updateReplicationState(id,
                        SourceReplicationState.State.error,
                        null,
                        apiErrorProvider.convertException(new SourceReplicationNotFoundException(id)));
            }
        });
    }

    /**
     * For a reported destination only recovery info is updated, leaving state and last error as
     * they were; an unreported one gets the error state with a not-found error.
     */
    protected void handleDstReplications(Set<String> mgrReplications, List<DestinationDmReplicationInfo> dstReplications) {
        Map<String, DestinationDmReplicationInfo> idToRep =
                dstReplications == null
                        ? Collections.emptyMap()
                        : dstReplications.stream().collect(Collectors.toMap(r -> r.id, r -> r));
        mgrReplications.stream().forEach(id -> {
            DestinationDmReplicationInfo dstRep = idToRep.get(id);
            if (dstRep != null) {
                stateRepo.updateRecoveryInfo(dstRep.id, dstRep.recoveryInfo);
            } else {
                stateRepo.updateReplicationState(id,
                        SourceReplicationState.State.error,
                        null,
                        apiErrorProvider.convertException(new DestinationReplicationNotFoundException(id)));
            }
        });
    }

    /**
     * Owner and admin flag come from the caller instead of the security holder.
     */
    public List<DmReplicationInfo> bulkGetReplications(Set<String> ids, String owner, boolean isAdmin) {
        return toReplicatorStateAwareReplicationInfos(repo.getReplications(ids, owner, isAdmin));
    }

    public ReplicationsStateSummary getReplicationStateSummary(ReplicationsStateSummaryRequest request) {
        List<DmReplicationInfo> replications;
        // The owners filter is applied only when it is non-empty and the caller is an admin;
        // otherwise results are scoped to the current principal.
        if (request.owners != null && !request.owners.isEmpty() && isAnyAdmin()) {
            replications = repo.findBySourceSitesAndDestSitesAndOwners(request.sourceSites,
                    request.destinationSites, request.owners);
        } else {
            replications = repo.findBySourceSitesAndDestSites(currentOwner(), isAnyAdmin(),
                    request.sourceSites, request.destinationSites);
        }
        // The overlay runs before health is resolved. Example: a syncing replication with no error
        // whose source replicator is offline with a comm error gets that error, resolves to
        // SYNCING and YELLOW, and lands in errors.
        replications = toReplicatorStateAwareReplicationInfos(replications);

        Set<String> finished = new HashSet<>();
        Set<String> healthy = new HashSet<>();
        Set<String> errors = new HashSet<>();
        for (DmReplicationInfo replication : replications) {
            // Sets are keyed by external key, so replications sharing a key count once per bucket.
            String externalKey = replication.settings.externalKey;
            DataConnectionState dataConnectionState = resolveDmDataConnectionState(replication.state);
            OverallHealth overallHealth = resolveDmOverallHealth(dataConnectionState, replication.state);

            // Recovery is checked against the state repo first, so a recovered replication counts
            // as finished whatever its health.
            if (stateRepo.isRecovered(replication.id)) {
                finished.add(externalKey);
            } else if (overallHealth == OverallHealth.GREEN) {
                healthy.add(externalKey);
            } else {
                errors.add(externalKey);
            }
        }
        // The three other buckets of the summary are always empty here.
        return new ReplicationsStateSummary(finished, Collections.emptySet(), healthy, Collections.emptySet(), Collections.emptySet(), errors);
    }

    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        // A failure here is only logged, so scheduling below still happens.
        try {
            repo.delayActiveInitialSyncs();
        } catch (Exception e) {
            log.error("Failed to update the sync state to NOT_STARTED.", e);
        }
        // First run after 15 seconds, then 30 seconds after each run finishes.
        dmInitialSyncScheduler.scheduleWithFixedDelay(this::startDelayedSyncs,
                15L, 30L, TimeUnit.SECONDS);
    }

    private void startDelayedSyncs() {
        // The SystemSession is open for the loop and closed afterwards. Catching Exception keeps
        // the periodic task alive, since an exception escaping scheduleWithFixedDelay stops later
        // runs.
        try (SystemSession unused = new SystemSession()) {
            repo.findDelayedReplications(new Date()).forEach(replicationId -> {
                UUID syncTaskId = jobFactory.syncJob(replicationId, new DmSyncSettings(true)).id;
                log.debug("Starting initial sync for {} - task id = {}", replicationId, syncTaskId);
            });
        } catch (Exception e) {
            log.error("Failed to schedule delayed sync jobs", e);
        }
    }

    private List<DmReplicationInfo> toReplicatorStateAwareReplicationInfos(List<DmReplicationInfo> replications) {
        // Online peers are read once per batch, not per replication.
        Set<UUID> onlinePeers = replicatorStateRepo.findOnlinePeers();
        return replications.stream()
                .map(r -> toReplicatorStateAwareReplicationInfo(r, onlinePeers))
                .collect(Collectors.toList());
    }

    // Reports the communication error of an offline replicator for otherwise error-free, unfinished replications
    private DmReplicationInfo toReplicatorStateAwareReplicationInfo(DmReplicationInfo replicationInfo, Set<UUID> onlinePeers) {
        // && binds tighter than ||, so the early return covers null state, an existing last error,
        // or completed recovery.
        if (replicationInfo.state == null
                || replicationInfo.state.lastError != null
                || replicationInfo.state.recoveryInfo != null
                && replicationInfo.state.recoveryInfo.recoveryState == RecoveryState.COMPLETE) {
            return replicationInfo;
        }

        boolean isSourcePeerOnline = onlinePeers.contains(replicationInfo.sourceLocation.replicatorId);
        boolean isDestinationPeerOnline = onlinePeers.contains(replicationInfo.destinationLocation.replicatorId);
        if (isSourcePeerOnline && isDestinationPeerOnline) {
            return replicationInfo;
        }

        ApiError error = null;
        // When both replicators are offline the destination's comm error is preferred.
        if (!isDestinationPeerOnline) {
            error = replicatorStateRepo.getState(replicationInfo.destinationLocation.replicatorId).outgoingCommError;
        }
        if (error == null && !isSourcePeerOnline) {
            error = replicatorStateRepo.getState(replicationInfo.sourceLocation.replicatorId).outgoingCommError;
        }
        // An offline replicator with no recorded comm error leaves the record unchanged.
        if (error == null) {
            return replicationInfo;
        }

        // A new state copies recovery info, state and progress, with the comm error in the
        // last-error slot.
        return replicationInfo.withState(new DmReplicationState(replicationInfo.state.recoveryInfo,
                replicationInfo.state.state, replicationInfo.state.syncProgress, error));
    }

    /**
     * Check order matters: completed recovery wins over syncing, and syncing wins over a last
     * error, so a syncing state with an error is SYNCING, not ERROR.
     */
    private DataConnectionState resolveDmDataConnectionState(DmReplicationState state) {
        if (state == null) {
            return DataConnectionState.ERROR;
        }
        if (state.recoveryInfo != null &&
                RecoveryState.COMPLETE == state.recoveryInfo.recoveryState) {
            return DataConnectionState.FINISHED;
        }
        if (SourceReplicationState.State.syncing == state.state) {
            return DataConnectionState.SYNCING;
        }
        if (state.lastError != null) {
            return DataConnectionState.ERROR;
        }
        // OK needs both recovery info and a state; for example idle with no recovery info gives
        // UNKNOWN, which health maps to RED.
        if (state.recoveryInfo != null &&
                state.state != null) {
            return DataConnectionState.OK;
        } else {
            return DataConnectionState.UNKNOWN;
        }
    }

    private OverallHealth resolveDmOverallHealth(DataConnectionState dataConnState, DmReplicationState state) {
        if (DataConnectionState.FINISHED == dataConnState ||
                DataConnectionState.OK == dataConnState) {
            return OverallHealth.GREEN;
        } else if (DataConnectionState.SYNCING == dataConnState) {
            // Only reached for SYNCING, which implies a non-null state, so the dereference is
            // safe.
            if (state.lastError != null) {
                return OverallHealth.YELLOW;
            } else {
                return OverallHealth.GREEN;
            }
        } else {
            return OverallHealth.RED;
        }
    }

    private boolean isAnyAdmin() {
        return securityHolder.isAnyAdmin();
    }

    /**
     * The principal string serves as the owner for repo queries.
     */
    private String currentOwner() {
        return securityHolder.getPrincipal();
    }
}
