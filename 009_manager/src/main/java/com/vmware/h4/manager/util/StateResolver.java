/*
 * Derives a replication's data-connection state and an overall health color from the source and
 * destination replicator state reports and from the set of replicators currently online. The
 * public captureState entries look up online peers and pass them to the private overload, which
 * computes the data state first and then feeds it into captureOverallHealth. Both calculations
 * share the same freshness window: RPO minutes plus a 90 second grace period, or unlimited when
 * the RPO is 0.
 */
package com.vmware.h4.manager.util;

import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceStateInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class StateResolver {
    /**
     * Data states that may yield GREEN health, but only when the destination report is also recent
     * and carries no error.
     */
    public static final Set<DataConnectionState> GREEN_DATA_STATES = new HashSet<>(Arrays.asList(
            DataConnectionState.OK,
            DataConnectionState.SYNCING,
            DataConnectionState.INITIAL_SYNCING,
            DataConnectionState.FINISHED,
            DataConnectionState.PRUNING
    ));

    @Autowired
    @Qualifier("replicatorStateRepo")
    private PeerStateRepo replicatorStateRepo;

    /**
     * Milliseconds an initial sync may run without producing a destination instance before health
     * drops to YELLOW; the default of 86400000 is 24 hours.
     */
    @Value("${initial.sync.maxage:86400000}")
    private long initialSyncMaxAge;

    /**
     * Online replicators are fetched once and shared by every entry, so a list costs one
     * repository lookup; results keep the input order.
     */
    public List<ReplicationInfo> captureState(List<ReplicationInfo> is) {
        Set<UUID> onlineReplicators = replicatorStateRepo.findOnlinePeers();
        return is.stream().map(i -> captureState(i, onlineReplicators)).collect(Collectors.toList());
    }

    public ReplicationInfo captureState(ReplicationInfo i) {
        Set<UUID> onlineReplicators = replicatorStateRepo.findOnlinePeers();
        return captureState(i, onlineReplicators);
    }

    /**
     * The data state must be computed before health, because health branches on it.
     */
    private ReplicationInfo captureState(ReplicationInfo i, Collection<UUID> onlineReplicators) {
        SourceStateInfo source = i.sourceState;
        DestinationStateInfo dest = i.destinationState;
        DataConnectionState dataState = captureDataConnectionState(onlineReplicators,
            source, i.settings.sourceLocation.replicatorId,
            dest, i.settings.destinationLocation.replicatorId,
            i.settings.rpo);
        OverallHealth health = captureOverallHealth(dataState, dest, i.settings.rpo, i.initialSyncAt);
        return i.withState(dataState, health);
    }

    public DataConnectionState captureDataConnectionState(Collection<UUID> onlineReplicators,
                                                          SourceStateInfo sourceState,
                                                          UUID sourceReplicatorId, DestinationStateInfo destinationState,
                                                          UUID destinationReplicatorId,
                                                          int rpo) {
        // RPO in minutes plus a 90 second grace period; an RPO of 0 means states never expire
        long maxStateAge = rpo == 0 ? Long.MAX_VALUE: rpo * 60L * 1000 + 90000L;
        // With an RPO of 15, maxStateAge is 15 * 60000 + 90000 = 990000 ms, so a destination
        // report aged 990000 ms or more is no longer recent.
        boolean isDestinationStateRecent = destinationState != null && destinationState.stateAge < maxStateAge;
        boolean srcStatePresentAndDstStateRecent = sourceState != null && isDestinationStateRecent;

        // Checks run in order and the first match wins; a completed recovery reports FINISHED even
        // when the replicators are offline.
        if (destinationState != null && destinationState.recoveryInfo != null &&
            destinationState.recoveryInfo.recoveryState == RecoveryState.COMPLETE) {
            return DataConnectionState.FINISHED;
        }

        // Before any state report is read, a missing or offline replicator on either side yields
        // UNKNOWN.
        if (sourceReplicatorId == null || destinationReplicatorId == null ||
                !onlineReplicators.contains(sourceReplicatorId) ||
                !onlineReplicators.contains(destinationReplicatorId)) {
            return DataConnectionState.UNKNOWN;
        }

        // A stale destination error is ignored here and falls through to the checks below.
        if (isDestinationStateRecent && destinationState.lastError != null) {
            return DataConnectionState.ERROR;
        }

        // PAUSED and POWERED_OFF also accept a stale destination report when its
        // currentRpoViolation is -1.
        if (sourceState != null && destinationState != null &&
                (destinationState.stateAge < maxStateAge || destinationState.currentRpoViolation == -1) &&
                SourceReplicationState.State.paused.equals(sourceState.state)) {
            return DataConnectionState.PAUSED;
        }

        if (sourceState != null && destinationState != null &&
                (destinationState.stateAge < maxStateAge || destinationState.currentRpoViolation == -1) &&
                SourceReplicationState.State.none.equals(sourceState.state)) {
            return DataConnectionState.POWERED_OFF;
        }

        // Checked before SYNCING because both match a syncing source; the absence of any
        // destination instance marks the first sync.
        if (srcStatePresentAndDstStateRecent && destinationState.latestInstance == null &&
                SourceReplicationState.State.syncing.equals(sourceState.state)) {
            return DataConnectionState.INITIAL_SYNCING;
        }

        if (srcStatePresentAndDstStateRecent &&
                (SourceReplicationState.State.active.equals(sourceState.state) ||
                 SourceReplicationState.State.syncing.equals(sourceState.state))) {
            return DataConnectionState.SYNCING;
        }

        // PRUNING needs both reports present but not a recent destination report.
        if (sourceState != null && destinationState != null &&
                DestinationReplicationState.State.prune.equals(destinationState.state)) {
            return DataConnectionState.PRUNING;
        }

        // OK is the only state that also requires the source report to be recent.
        if (srcStatePresentAndDstStateRecent && sourceState.stateAge < maxStateAge &&
                SourceReplicationState.State.idle.equals(sourceState.state)) {
            return DataConnectionState.OK;
        }

        return DataConnectionState.UNKNOWN;
    }

    public OverallHealth captureOverallHealth(DataConnectionState state, DestinationStateInfo dest, int rpo, Long initialSyncAt) {
        long maxStateAge = rpo == 0 ? Long.MAX_VALUE : rpo * 60L * 1000 + 90000L;
        boolean isDestinationStateRecent = dest != null && dest.stateAge < maxStateAge;
        boolean missingInstance = dest != null && dest.latestInstance == null;
        // With the default max age, a sync that started 25 hours ago and still has no instance
        // gives true.
        boolean tooLongInitialSync = missingInstance && initialSyncAt != null
            && initialSyncAt + initialSyncMaxAge < System.currentTimeMillis();

        // FINISHED is GREEN regardless of the destination report or any RPO violation.
        if (state == DataConnectionState.FINISHED) {
            return OverallHealth.GREEN;
        }

        // YELLOW is tested before GREEN, so a SYNCING replication with a positive RPO violation
        // and no error is YELLOW.
        if (state == DataConnectionState.PAUSED ||
                state == DataConnectionState.POWERED_OFF ||
                (isDestinationStateRecent &&
                     dest.lastError == null &&
                     dest.currentRpoViolation > 0) ||
                tooLongInitialSync) {
            return OverallHealth.YELLOW;
        }

        if (GREEN_DATA_STATES.contains(state) && isDestinationStateRecent && dest.lastError == null) {
            return OverallHealth.GREEN;
        }

        // Reached for UNKNOWN or ERROR, or for a green data state whose destination report is
        // stale, missing or has an error.
        return OverallHealth.RED;
    }
}
