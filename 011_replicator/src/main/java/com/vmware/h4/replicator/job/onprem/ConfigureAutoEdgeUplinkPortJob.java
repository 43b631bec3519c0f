/*
 * Applies a requested uplink port setting to one autonomous edge by delegating to
 * AutonomousEdgeNetworkService, and returns the port the service reports back.
 */
package com.vmware.h4.replicator.job.onprem;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.autoedge.EdgeUplinkPort;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeNetworkService;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigureAutoEdgeUplinkPortJob extends SuspendableJob<EdgeUplinkPort> {

    private static final Logger log = LoggerFactory.getLogger(ConfigureAutoEdgeUplinkPortJob.class);
    private final UUID id;
    private final EdgeUplinkPort edgeUplinkPort;

    @Autowired
    private AutonomousEdgeNetworkService autonomousEdgeNetworkService;

    public ConfigureAutoEdgeUplinkPortJob(final UUID id, final EdgeUplinkPort edgeUplinkPort) {
        this.id = id;
        this.edgeUplinkPort = edgeUplinkPort;
    }

    @Override
    public EdgeUplinkPort execute(JobExecution<EdgeUplinkPort> jobExecution) {
        log.info("Updating edge {} uplink port to {}", id, edgeUplinkPort);
        // The job result is the service's return value, not the requested edgeUplinkPort; the job
        // execution is passed through unchanged.
        EdgeUplinkPort result = autonomousEdgeNetworkService.configureUplinkPort(id, edgeUplinkPort, jobExecution);
        return result;
    }

    /**
     * Names the workflow and passes the edge id as text, so id must be non-null by the time this
     * is called.
     */
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("updateAutonomousEdgeUplinkPort", "edge", id.toString());
    }
}
