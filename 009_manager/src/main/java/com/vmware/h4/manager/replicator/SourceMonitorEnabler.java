/*
 * Asks source replicators to enable source monitoring, grouping replication ids so each replicator
 * receives one request carrying its whole list. Requests are built from destination states,
 * skipping those whose source state is already syncing, or from an explicit id set that skips that
 * test. A background task started when the Spring context refreshes feeds in every syncing
 * destination state every ten seconds. All paths end in enableForEachReplicator, which skips
 * unknown or offline replicators and only logs failed requests. The asynchronous and periodic
 * paths both run on the shared "syncManagerPool" scheduler.
 */
package com.vmware.h4.manager.replicator;

import com.vmware.h4.common.mdc.MDCRunnableWrapper;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import org.springframework.stereotype.Component;

@Component
public class SourceMonitorEnabler {

    private static final Logger log = LoggerFactory.getLogger(SourceMonitorEnabler.class);
    @Autowired
    protected SourceStateRepo sourceStateRepo;
    @Autowired
    protected ReplicationRepo replicationRepo;
    @Autowired
    protected ReplicatorRepo replicatorRepo;
    @Autowired
    protected ReplicatorConnector replicatorConnector;
    @Autowired
    protected DestinationStateRepo destinationStateRepo;
    @Autowired
    @Qualifier("syncManagerPool")
    protected ScheduledExecutorService scheduler;

    /**
     * For each destination state whose source state is not already syncing, the source monitor
     * is enabled on the source replicator.
     * @param states a list of destination replication states
     */
    public void enableSourceMonitoring(Collection<DestinationReplicationState> states) {
        // Groups replication ids by source replicator id, so each replicator is contacted once per
        // call.
        Map<UUID, List<String>> replicationsNeedingMonitoring = new HashMap<>();
        for (DestinationReplicationState item: states) {
            // A missing source state counts as not syncing, so monitoring is requested; for
            // example, a destination state with no source state is included, while one whose
            // source state isSyncing is skipped.
            Optional<SourceReplicationState> sourceState = sourceStateRepo.findById(item.id);

            //if source state is already in syncing state then no need to enable monitoring
            if (!sourceState.isPresent() || !sourceState.get().isSyncing()){
                ReplicationInfo replicationInfo = replicationRepo.findById(item.id);
                // An unknown replication is skipped with a warning and adds no entry to the map.
                if (replicationInfo == null) {
                    log.warn("Replication not found {}", item.id);
                    continue;
                }

                UUID sourceReplicatorId = replicationInfo.settings.sourceLocation.replicatorId;
                // The first replication seen for a replicator creates its list; later ones append
                // to it.
                List<String> replicationIdList = replicationsNeedingMonitoring.get(sourceReplicatorId);
                if (replicationIdList == null) {
                    replicationIdList = new ArrayList<>();
                    replicationsNeedingMonitoring.put(sourceReplicatorId, replicationIdList);
                }

                // The guard avoids building the log arguments when trace is off; an absent source
                // state is logged as null.
                if (log.isTraceEnabled()) {
                    log.trace("Requesting source monitoring for replication {}, dest state {}, source state {}, source replicator {}",
                            item.id, item.state, sourceState.orElseGet(() -> null), sourceReplicatorId);
                }

                replicationIdList.add(item.id);
            }
        }

        // Also called when the map is empty, in which case no replicator is contacted.
        enableForEachReplicator(replicationsNeedingMonitoring);
    }

    /**
     * Issue a request to each source replicator to enable source monitoring for the replications requested.
     * Replicators that are missing or offline are skipped.
     * @param replicationsByReplicator a map of replicator id to list of replications that need source monitoring
     */
    protected void enableForEachReplicator(Map<UUID, List<String>> replicationsByReplicator) {
        for (Map.Entry<UUID, List<String>> entry: replicationsByReplicator.entrySet()) {
            final Optional<ReplicatorInfo> replicatorInfo = replicatorRepo.findByInstanceId(entry.getKey());
            if (!replicatorInfo.isPresent()) {
                log.warn("Source replicator with UUID {} not found!", entry.getKey());
                continue;
            }

            ReplicatorInfo info = replicatorInfo.get();
            // A replicator counts as offline when its stored state has an outgoing communication
            // error; a null state is treated as online.
            if ((info.state != null) && (info.state.outgoingCommError != null)) {
                log.debug("Replicator {} offline... skipping source monitoring...", info.id);
                continue;
            }

            // try-with-resources closes the acquired client; a failure in acquire or in the
            // request is logged and the loop moves on to the next replicator.
            try (ReplicatorClient sourceReplicator = replicatorConnector.acquire(info)) {
                sourceReplicator.enableSourceMonitoring(entry.getValue());
            } catch (Exception e) {
                log.warn("Could not enable source monitoring at replicator " + info.id, e);
            }
        }
    }

    /**
     * Enable source monitoring in an asynchronous manner on the scheduler
     * @param states the states to turn into monitoring requests
     */
    public void enableSourceMonitoringAsync(Collection<DestinationReplicationState> states) {
        // The Future returned by submit is discarded, so the catch inside the task is the only
        // place a failure is reported.
        scheduler.submit(new MDCRunnableWrapper(() -> {
            try {
                enableSourceMonitoring(states);
            } catch (Exception e) {
                log.error("Unexpected error enabling source monitoring", e);
            }
        }));
    }

    /**
     * Unlike enableSourceMonitoring, no syncing test is applied; for example, ids {a, b, c} with a
     * and b on replicator R1 and c on R2 become {R1: [a, b], R2: [c]}.
     */
    public void forceEnableSourceMonitoring(Set<String> replicationIds) {
        Map<UUID, List<String>> replicationsByReplicator =
                replicationIds
                        .stream()
                        .map(this::getReplication)
                        .filter(r -> r != null)
                        .collect(
                            Collectors.groupingBy(
                            r -> r.settings.sourceLocation.replicatorId,
                            Collectors.mapping(r -> r.id, Collectors.toList())
                        ));

        enableForEachReplicator(replicationsByReplicator);
    }

    /**
     * Returns null rather than throwing, so one unknown id does not stop the rest of the set.
     */
    protected ReplicationInfo getReplication(String id) {
        ReplicationInfo replication = replicationRepo.findById(id);
        if (replication == null) {
            log.warn("Replication not found {}", id);
            return null;
        }
        return replication;
    }

    /**
     * Runs when the Spring context is refreshed and schedules the first pass after 10 seconds,
     * then 10 seconds after each pass finishes.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void start() {
        // Periodically enable source monitoring for the current destination states
        scheduler.scheduleWithFixedDelay(() -> {
            // A task that throws would stop further runs under scheduleWithFixedDelay, so every
            // exception is caught and logged here.
            try {
                // Only enable monitoring for syncing destination states
                enableSourceMonitoring(
                        destinationStateRepo.all()
                                .values()
                                .stream()
                                .filter(s -> s.map(state -> state.isSyncing()).orElse(false))
                                .map(s -> s.get())
                                .collect(Collectors.toList()));
            } catch (Exception e) {
                log.error("Unexpected error in SourceMonitorEnabler", e);
            }
        }, 10000, 10000, TimeUnit.MILLISECONDS);
    }
}
