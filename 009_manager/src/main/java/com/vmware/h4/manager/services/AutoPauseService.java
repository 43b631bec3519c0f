/*
 * Reacts to source replication state reports by starting an auto-pause job for each replication
 * that reports the paused state but is not yet paused in the repository. The replicator ID comes
 * from the authenticated peer in the current security context. It therefore needs an
 * authentication whose details are AuthenticatedUserDetails, and it scopes the repository lookup
 * to that replicator.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.model.AuthenticatedUserDetails;
import com.vmware.h4.manager.replicator.SourceStateListener;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutoPauseService implements SourceStateListener {
    private static final Logger log = LoggerFactory.getLogger(AutoPauseService.class);

    @Autowired
    protected ReplicationRepo replicationRepo;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected H4SecurityHolder securityHolder;

    @Override
    public void onSourceState(List<SourceReplicationState> replicationStates) {
        // States other than paused are ignored; duplicate IDs collapse in the set.
        pauseIfNotYetPaused(
                replicationStates.stream()
                        .filter(rs -> rs.state == SourceReplicationState.State.paused)
                        .map(rs -> rs.id).collect(Collectors.toSet())
        );
    }

    protected void pauseIfNotYetPaused(Set<String> replicationIds) {
        // The cast fails if the current authentication details are of another type.
        final UUID replicatorId = ((AuthenticatedUserDetails)securityHolder.getAuthentication().getDetails()).peer.id;
        replicationRepo.findNotPausedReplications(replicatorId, replicationIds)
                .forEach(r -> {
                    // Each pause job is created inside its own SystemSession, closed after that
                    // replication's job is started.
                    try (SystemSession session = new SystemSession()) {
                        ApiTask<ReplicationInfo> pauseTask = jobFactory.autoPauseJob(r);
                        log.debug("Automatically pausing a replication with paused filter. Task: {}", pauseTask);
                    }
                });
    }
}
