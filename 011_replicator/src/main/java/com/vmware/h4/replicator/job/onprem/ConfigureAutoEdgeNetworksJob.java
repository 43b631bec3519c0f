/*
 * Reconfigures the network cards of one autonomous edge VM and returns the edge's network config
 * as read back after the VC reconfigure task finishes. execute looks up the edge record by id and
 * starts the reconfigure through AutonomousEdgeNetworkService. It then acquires monitoring
 * settings for the edge's manager and VC, and hands the task to waitForVcTaskAndResume with
 * edgeVmReconfigured as the callback. The job result is the config re-read by the service, not the
 * requested config.
 */
package com.vmware.h4.replicator.job.onprem;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.autoedge.EdgeNetworkConfig;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeNetworkService;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job that reconfigures an autonomous edge's NICs, then waits for the vCenter reconfigure task to complete.
 */
public class ConfigureAutoEdgeNetworksJob extends SuspendableJob<EdgeNetworkConfig> {

    private static final Logger log = LoggerFactory.getLogger(ConfigureAutoEdgeNetworksJob.class);
    /**
     * Edge id, used for the repository lookup, for the config read-back and as the workflow
     * target.
     */
    private final UUID id;
    private final EdgeNetworkConfig config;

    @Autowired
    private AutonomousEdgeNetworkService autonomousEdgeNetworkService;

    @Autowired
    private AutonomousEdgeRepo autonomousEdgeRepo;

    @Autowired
    private VcConnector vcConnector;

    public ConfigureAutoEdgeNetworksJob(final UUID id, final EdgeNetworkConfig config) {
        this.id = id;
        this.config = config;
    }

    @Override
    public EdgeNetworkConfig execute(JobExecution<EdgeNetworkConfig> jobExecution) {
        log.info("Updating edge {} network config to {}", id, config);
        AutonomousEdgeInfo edge = autonomousEdgeRepo.getEdge(id);
        // The returned task reference is what gets awaited below; the monitoring settings are
        // acquired only after the task has started, from the managerId and vcUuid of the edge
        // record fetched above.
        ManagedObjectReference reconfigTask = autonomousEdgeNetworkService.reconfigureEdgeNics(edge, config, jobExecution);
        VlsiSettings vlsiSettings = vcConnector.acquireMonitoringSettings(edge.managerId, edge.vcUuid.toString());
        // The lambda ignores the value it receives and calls edgeVmReconfigured, so the re-read
        // config becomes the job result.
        return waitForVcTaskAndResume(reconfigTask, jobExecution, 80, vlsiSettings, ignore -> edgeVmReconfigured());
    }

    public EdgeNetworkConfig edgeVmReconfigured() {
        log.info("Successfully reconfigured edge vm networking.");
        return autonomousEdgeNetworkService.getEdgeNetworkConfig(id);
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("updateAutonomousEdgeNetwork", "edge", id.toString());
    }
}
