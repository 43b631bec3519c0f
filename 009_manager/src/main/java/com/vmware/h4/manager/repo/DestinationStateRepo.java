package com.vmware.h4.manager.repo;

import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.jpa.ReplicationRepository;
import com.vmware.h4.manager.model.ReplicationEntity;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the state of the replications on the destination eng.
 * This repo is not persistent!
 */
@Service
public class DestinationStateRepo {

    /*************************************** Constants ***************************************/

    private static final Logger log = LoggerFactory.getLogger(DestinationStateRepo.class);

    /**
     * Maximum number of compare-and-set attempts for one reported state in update before that
     * state is dropped with a warning.
     */
    private static final int LIVE_LOCK_THRESHOLD = 20;

    /*************************************** Members ***************************************/

    @Autowired
    protected ReplicationRepository replicationRepository;

    /**
     * Value needs to be an optional since the map is used as a ConcurrentHashMap
     */
    protected final ConcurrentHashMap<String, Optional<DestinationReplicationStateEx>> state = new ConcurrentHashMap<>();

    /*************************************** Functionality ***************************************/

    /**
     * initializes all known replications with an empty DestinationReplicationState
     */
    @PostConstruct
    private void init() {
        // retrieve all known replications from the database
        List<ReplicationEntity> replications = replicationRepository.findAll();

        // populate state with empty map where all known replications will need to be reported to
        // a subsequent inbound update in this window will be merged properly.
        state.putAll(replications.stream()
                .collect(Collectors.toMap(r -> r.getId(), r -> Optional.empty())));
    }

    /**
     * Updates the replication's state using a single entry collection.
     * @return States that carry a new instance
     */
    public List<DestinationReplicationState> update(ReplicationInfo replicationInfo, DestinationReplicationState state) {
        // The replicator id comes from the replication's destination location settings.
        return update(replicationInfo.settings.destinationLocation.replicatorId, Collections.singletonList(state));
    }

    /**
     * Updates the states of the replications that are present in the given collection.
     * Stale updates from the same replicator runtime are dropped.
     * Only states whose latest instance is new or changed are returned.
     * @return States that carry a new instance
     */
    public List<DestinationReplicationState> update(UUID replicatorId, List<DestinationReplicationState> states) {
        List<DestinationReplicationState> newInstances = new ArrayList<>();
        for (DestinationReplicationState reportedState : states) {
            // The wrapper keeps the reporting replicator id. Its equals also compares that id, and
            // the map's atomic replace relies on that equality.
            DestinationReplicationStateEx item = new DestinationReplicationStateEx(reportedState, replicatorId);
            boolean livelock = true;
            // Optimistic retry loop. Each pass rereads the entry and then tries an atomic
            // putIfAbsent or replace. If another thread wrote first, the attempt fails and the
            // loop tries again.
            for (int i = 0; i < LIVE_LOCK_THRESHOLD; i++) {
                Optional<DestinationReplicationStateEx> oldState = state.get(item.id);
                // A null here means the id was neither seeded at init nor reported since. An empty
                // Optional means it was seeded but has had no report yet.
                if (oldState == null) {
                    // used for replications that were not known at initialization
                    if (state.putIfAbsent(item.id, Optional.of(item)) == null) {
                        // only replications that got a first report on them shall be returned
                        if (item.latestInstance != null) {
                            // An id that was not seeded is returned on its first report, but only
                            // if that report already carries an instance.
                            newInstances.add(item);
                        }
                        livelock = false;
                        break;
                    }
                } else if (!oldState.isPresent() || !oldState.get().replicatorRuntimeId.equals(item.replicatorRuntimeId) || /* case where we always accept the update */
                    oldState.get().updateVersion <= item.updateVersion) {
                    // The update is accepted when there is no earlier report, when the replicator
                    // runtime id differs, or when the version is not older. Equal versions are
                    // accepted too. For example, with stored version 7 on the same runtime, a
                    // report of 7 replaces it and a report of 6 is dropped.
                    if (state.replace(item.id, oldState, Optional.of(item))) {
                        // only replications that have an association with an instance will be returned
                        if (item.latestInstance != null && oldState.isPresent() && !item.latestInstance.equals(oldState.get().latestInstance)) {
                            // The first report on a seeded (empty) entry is never returned here.
                            // Only a change from an earlier non-null-or-different instance counts.
                            newInstances.add(item);
                        }
                        livelock = false;
                        break;
                    }
                } else {
                    // Reaching this point means the same runtime reported an updateVersion lower
                    // than the stored one.
                    log.trace("Dropping stale status update: {}", item);
                    livelock = false;
                    break;
                }
            }
            // After 20 failed attempts, this state is dropped for this call only and is not queued
            // for retry. The remaining states are still processed.
            if (livelock) { // don't let the app to be stuck at some point, no matter what the reason
                log.warn("Live lock while processing update {}. Update will be dropped!", item);
            }
        }
        return newInstances;
    }

    /**
     * Remove the state of the given replication id.
     * @param replicationId Replication id
     * @return The removed data, if any
     */
    public Optional<DestinationReplicationState> remove(String replicationId) {
        Optional<DestinationReplicationStateEx> removedStateOpt = state.remove(replicationId);
        // An unknown id (null) and a seeded id with no report (empty) both come back as empty. The
        // map call only widens the type to the base class.
        return removedStateOpt == null ? Optional.empty() : removedStateOpt.map(state -> state);
    }

    /**
     * @return The state, if found, of the group with the given group id.
     */
    public Optional<DestinationReplicationState> findById(String groupId) {
        // An unknown id and an id with no report yet are treated the same way.
        return state.getOrDefault(groupId, Optional.empty()).map(state -> state);
    }

    /**
     * @return true if the replication with given id is recovered.
     */
    public boolean isRecovered(String replicationId) {
        // A replication counts as recovered only if a report exists, that report has recoveryInfo,
        // and its recovery state is COMPLETE.
        Optional<DestinationReplicationState> state = findById(replicationId);
        if (!state.isPresent()) {
            return false;
        }
        if (state.get().recoveryInfo == null) {
            return false;
        }
        return state.get().recoveryInfo.recoveryState == RecoveryState.COMPLETE;
    }

    /*************************************** Inner Classes ***************************************/

    public static class DestinationReplicationStateEx extends DestinationReplicationState {

        /*************************************** Members ***************************************/

        public final UUID replicatorId;

        /*************************************** Functionality ***************************************/

        public DestinationReplicationStateEx(DestinationReplicationState state, UUID replicatorId) {
            // Copies the reported fields one by one. The result is a new object, separate from the
            // reported instance.
            super(state.id, state.currentRpoViolation, state.latestInstance, state.state, state.recoveryInfo, state.lastError, state.updateVersion, state.replicatorRuntimeId, state.replicatedDisks, state.spaceRequirement, state.isMovingReplica);
            this.replicatorId = replicatorId;
        }

        @Override
        public String toString() {
            return "DestinationReplicationStateEx{" +
                    "replicatorId=" + replicatorId +
                    ", currentRpoViolation=" + currentRpoViolation +
                    ", latestInstance=" + latestInstance +
                    ", state=" + state +
                    ", recoveryInfo=" + recoveryInfo +
                    ", lastError=" + lastError +
                    ", replicatedDisks=" + replicatedDisks +
                    ", spaceRequirement=" + spaceRequirement +
                    ", isMovingReplica=" + isMovingReplica +
                    ", id='" + id + '\'' +
                    ", updateVersion=" + updateVersion +
                    ", replicatorRuntimeId=" + replicatorRuntimeId +
                    ", creationTime=" + creationTime +
                    '}';
        }

        /**
         * Equality is the base equality plus replicatorId. The same state reported by different
         * replicators is not equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DestinationReplicationStateEx)) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }
            DestinationReplicationStateEx that = (DestinationReplicationStateEx) o;
            return Objects.equals(replicatorId, that.replicatorId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), replicatorId);
        }
    }

    public Map<String, Optional<DestinationReplicationStateEx>> all() {
        // Returns a snapshot copy, so later updates do not appear in it. The Optional values
        // themselves are shared with the live map.
        return new HashMap<>(state);
    }
    public boolean isRecovered(ReplicationInfo replicationInfo) {
        return isRecovered(replicationInfo.id);
    }

    public Optional<DestinationReplicationState> findByRecoveredVm(String vcId, String vmId) {

        // Scans all entries. If several replications report the same recovered VM, which one is
        // returned depends on the unspecified ConcurrentHashMap iteration order.
        return state.values().stream().
                filter(rep -> rep.isPresent() &&
                        rep.get().recoveryInfo != null &&
                        rep.get().recoveryInfo.recoveryState == RecoveryState.COMPLETE &&
                        Objects.equals(rep.get().recoveryInfo.vcId, vcId) &&
                        Objects.equals(rep.get().recoveryInfo.vmId, vmId)).
                findFirst().map(state -> state.get());

    }
}
