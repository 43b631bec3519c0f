/*
 * Keeps an in-memory map from replication id to the latest source replication state reported by
 * replicators. At startup every replication in the database is entered with an empty Optional,
 * meaning no state has arrived yet. update takes a batch from one replicator and drops states for
 * replications that replicator is not the source of. It merges the rest into the map with a
 * bounded compare-and-set retry and records when syncing replications were seen. findById and all
 * read the map, and remove forgets a replication.
 */
package com.vmware.h4.manager.repo;

import com.vmware.h4.manager.jpa.ReplicationRepository;
import com.vmware.h4.manager.model.ReplicationEntity;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SourceStateRepo {

    private static final Logger log = LoggerFactory.getLogger(SourceStateRepo.class);

    @Autowired
    protected ReplicationRepository replicationRepository;

    @Autowired
    protected InitialSyncReplicationRepo replicationRepo;

    /**
     * An absent key means the replication is unknown here; an empty Optional means it is known but
     * has no state yet. update and findById handle both cases.
     */
    protected final ConcurrentHashMap<String, Optional<SourceReplicationStateEx>> state = new ConcurrentHashMap<>();

    @PostConstruct
    private void init() {
        List<ReplicationEntity> replications = replicationRepository.findAll();
        state.putAll(replications.stream().collect(Collectors.toMap(r -> r.getId(), r -> Optional.empty())));
    }

    /**
     * Returns only the states that were stored, in input order; foreign, stale and livelocked
     * states are left out.
     */
    public List<SourceReplicationState> update(UUID replicatorId, List<SourceReplicationState> states) {
        List<SourceReplicationState> filteredStates = new ArrayList<>();
        List<String> replicationIdList = replicationRepository.findReplicationIdsBySrcReplicatorInstanceId(replicatorId);
        Set<String> replicationIds = new HashSet<>(replicationIdList);

        // Syncing ids are collected before the version check, so a syncing state still updates the
        // initial sync time even when it is then dropped as stale or after a livelock.
        List<String> initialSyncs = new ArrayList<>();

        for (SourceReplicationState rawState : states) {
            SourceReplicationStateEx item = new SourceReplicationStateEx(rawState, replicatorId);
            if (!replicationIds.contains(item.id)) {
                log.warn("Received state {} from replicator {}, but that replicator IS NOT the source replicator for a replication with id {}", item, replicatorId, item.id);
                continue;
            }

            if (SourceReplicationState.State.syncing.equals(rawState.state)) {
                initialSyncs.add(rawState.id);
            }

            // Optimistic update: read the current value, then write only if it is unchanged,
            // retrying up to 20 times when another thread changes it in between.
            boolean livelock = true;
            for (int i = 0; i < 20; ++i) {
                Optional<SourceReplicationStateEx> oldState = state.get(item.id);
                if (oldState == null) {
                    if (state.putIfAbsent(item.id, Optional.of(item)) == null) {
                        filteredStates.add(item);
                        livelock = false;
                        break;
                    }
                } else {
                    // The incoming state wins when nothing was stored, when it has a different
                    // replicatorRuntimeId, or when its updateVersion is not lower. Example: with
                    // version 7 stored under the same runtime id, an incoming 6 is dropped, while
                    // 7 or 8 replaces it.
                    if (!oldState.isPresent() || !oldState.get().replicatorRuntimeId.equals(item.replicatorRuntimeId) || oldState.get().updateVersion <= item.updateVersion) {
                        // replace compares the stored Optional with oldState by equals, so it
                        // fails if another thread stored a different state since the read.
                        if (state.replace(item.id, oldState, Optional.of(item))) {
                            filteredStates.add(item);
                            livelock = false;
                            break;
                        }
                    } else {
                        log.trace("Dropping stale status update: {}", item);
                        livelock = false;
                        break;
                    }
                }
            }

            // Reached only when all 20 attempts lost the race.
            if (livelock) {
                log.warn("Live lock while processing update {}. Update will be dropped!", item);
            }
        }

        if (!initialSyncs.isEmpty()) {
            replicationRepo.updateInitialSyncAt(initialSyncs, new Date());
        }

        return filteredStates;
    }

    public void remove(String replicationId) {
        state.remove(replicationId);
    }

    /**
     * Unknown ids and ids without a state both give an empty Optional; map(state -> state) only
     * widens the element type to SourceReplicationState.
     */
    public Optional<SourceReplicationState> findById(String groupId) {
        return state.getOrDefault(groupId, Optional.empty()).map(state -> state);
    }

    /**
     * Returns a copy of the map, so later puts and removals don't change it; the Optional values
     * themselves are shared.
     */
    public Map<String, Optional<SourceReplicationStateEx>> all() {
        return new HashMap<>(state);
    }

    /**
     * A source state tagged with the id of the replicator that reported it. equals and hashCode
     * include that id, so the same state from two replicators is not equal.
     */
    public static class SourceReplicationStateEx extends SourceReplicationState {
        public final UUID replicatorId;

        public SourceReplicationStateEx(SourceReplicationState state, UUID replicatorId) {
            super(state.id, state.state, state.progress, state.updateVersion, state.replicatorRuntimeId);
            this.replicatorId = replicatorId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SourceReplicationStateEx)) return false;
            if (!super.equals(o)) return false;
            SourceReplicationStateEx that = (SourceReplicationStateEx) o;
            return Objects.equals(replicatorId, that.replicatorId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), replicatorId);
        }

        @Override
        public String toString() {
            return "SourceReplicationStateEx{" +
                    "replicatorId=" + replicatorId +
                    ", state=" + state +
                    ", progress=" + progress +
                    ", id='" + id + '\'' +
                    ", updateVersion=" + updateVersion +
                    ", replicatorRuntimeId=" + replicatorRuntimeId +
                    ", creationTime=" + creationTime +
                    '}';
        }
    }
}
