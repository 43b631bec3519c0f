/*
 * Builds task monitors for tasks of this instance, refreshed from the local task repository, or
 * for tasks on a peer site, refreshed by polling that peer. Both kinds are created through the
 * shared TaskMonitorService. The peer kind opens a new peer client on every refresh, so a monitor
 * does not depend on the client used to create it.
 */
package com.vmware.h4.cloud.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.cloud.client.CloudApiTaskToTaskConverter;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.converters.TaskToC4ApiTaskConverter;
import com.vmware.h4.cloud.jobengine.C4TaskRepo;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.task.H4ApiTaskToTaskConverter;
import com.vmware.task.rest.client.TaskMonitor;
import com.vmware.task.rest.client.TaskMonitorService;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;

import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PeerTaskMonitorProvider {
    @Autowired
    protected TaskMonitorService peerTaskMonitorService;

    @Autowired
    protected PeerConnector peerConnector;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected C4TaskRepo<?> taskRepo;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected TaskToC4ApiTaskConverter taskToApiTaskConverter;

    /**
     * Used only for peer monitors; localTaskMonitor passes a new H4ApiTaskToTaskConverter instead.
     */
    private final ApiTaskToTaskConverter apiTaskToTaskConverter = new CloudApiTaskToTaskConverter();

    /**
     * The monitor is keyed by this instance's UUID, and its refresher loads the requested ids from
     * the task repo and converts each to an API task without any network call.
     */
    public TaskMonitor localTaskMonitor() {
        return peerTaskMonitorService.taskMonitor(
                runtimeConfig.instanceUuid().toString(),
                ids -> taskRepo.findAll(ids).stream()
                        .map(taskToApiTaskConverter::toApiTask)
                        .collect(Collectors.toList()),
                new H4ApiTaskToTaskConverter(),
                objectMapper);
    }

    /**
     * The client is closed as soon as the monitor is built, which works because the monitor keeps
     * only the site name and mapper and its refresher acquires its own client.
     */
    public TaskMonitor taskMonitor(String peer) {
        try (PeerClient peerClient = peerConnector.acquire(peer)) {
            return taskMonitor(peerClient);
        }
    }

    public TaskMonitor taskMonitor(PeerClient peer) {
        return peerTaskMonitorService.taskMonitor(peer.site,
                refresher(peer.site),
                apiTaskToTaskConverter,
                peer.jsonConverter.mapper);
    }

    /**
     * Each poll runs under a fresh SystemSession and a newly acquired client, and both are closed
     * when the poll returns or throws.
     */
    protected TaskMonitor.TaskRefresher refresher(String peer) {
        return taskIds -> {
            // ignore the requester credentials when polling the tasks
            try (SystemSession ignored = new SystemSession();
                 PeerClient client = peerConnector.acquire(peer)) {
                return client.task.poll(taskIds, null, Optional.of(peer));
            }
        };
    }
}
