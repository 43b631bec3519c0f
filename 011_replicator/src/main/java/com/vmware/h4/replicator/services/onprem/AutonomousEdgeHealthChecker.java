package com.vmware.h4.replicator.services.onprem;

import com.vmware.nsx.autonomous.edge.api.model.ports.LogicalRouterPort;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeClient;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeSettings;
import com.vmware.resource.health.IHealthMonitor;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health-monitor callbacks for edge clients that keep AutonomousEdgeStateRepo current. Creation
 * and each periodic check look up the edge's uplink port and store whether it exists, with a null
 * error. An error stores the throwable with a null uplink flag, and disposal only logs. State is
 * keyed by the edge id carried in the settings.
 */
public class AutonomousEdgeHealthChecker implements IHealthMonitor<AutonomousEdgeClient, AutonomousEdgeSettings> {
    private static final Logger log = LoggerFactory.getLogger(AutonomousEdgeHealthChecker.class);

    public final AutonomousEdgeStateRepo autonomousEdgeStateRepo;

    public AutonomousEdgeHealthChecker(AutonomousEdgeStateRepo autonomousEdgeStateRepo) {
        this.autonomousEdgeStateRepo = autonomousEdgeStateRepo;
    }

    @Override
    public void onCreated(AutonomousEdgeClient client, AutonomousEdgeSettings settings) {
        // Passing null as the error together with the uplink flag records the edge as reachable.
        Optional<LogicalRouterPort> edgeUplinkPort = AutonomousEdgeNetworkService.getEdgeUplinkPort(client);
        autonomousEdgeStateRepo.updateState(settings.edgeId, null, edgeUplinkPort.isPresent());
        log.debug("Successfully created a new edge connection to {}", settings.baseURI);
    }

    @Override
    public void onDisposed(AutonomousEdgeClient client, AutonomousEdgeSettings settings) {
        log.debug("Disposing edge connection {}", settings.baseURI);
    }

    @Override
    public void check(AutonomousEdgeClient client, AutonomousEdgeSettings settings) throws Exception {
        // Same update as onCreated; an exception thrown by the lookup propagates out of check to
        // the caller.
        Optional<LogicalRouterPort> edgeUplinkPort = AutonomousEdgeNetworkService.getEdgeUplinkPort(client);
        autonomousEdgeStateRepo.updateState(settings.edgeId, null, edgeUplinkPort.isPresent());
        log.debug("Successfully pinged edge {}", settings.baseURI);
    }

    @Override
    public void onError(AutonomousEdgeClient client, AutonomousEdgeSettings settings, Throwable t) {
        autonomousEdgeStateRepo.updateState(settings.edgeId, (Exception) t, null);
        log.debug("Error when talking to edge {}", settings.baseURI);
    }
}
