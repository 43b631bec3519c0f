/*
 * Deletes the copies of a support bundle held by the manager and by every configured tunnel, using
 * the bundleId given to the superclass. deleteDependentBundles tries the manager first, then each
 * tunnel in configuration order. Each delete catches its own exception, logs it and records a
 * FailedToDeleteDependentSupportBundleException warning on the execution. Because of this, one
 * unreachable peer does not stop the other deletes, and the job goes on instead of failing.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.diagnostics.SupportBundleRemovalJob;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.FailedToDeleteDependentSupportBundleException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.tnexus.client.TNexusClient;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CloudSupportBundleRemovalJob extends SupportBundleRemovalJob {

    private static final Logger log = LoggerFactory.getLogger(CloudSupportBundleRemovalJob.class);

    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected TunnelConnector tunnelConnector;

    public CloudSupportBundleRemovalJob(UUID bundleId) {
        super(bundleId);
    }

    protected void deleteDependentBundles(JobExecution<Void> jobExecution) {
        deleteManagerBundle(jobExecution);
        for (TunnelApiEndpoint tunnel : runtimeConfig.tunnelSettings().tunnels) {
            deleteTunnelBundle(jobExecution, tunnel.id);
        }
    }

    protected void deleteManagerBundle(JobExecution<Void> jobExecution) {
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            mgr.deleteSupportBundle(bundleId);
        } catch (Exception e) {
            log.warn("Could not delete bundle from manager", e);
            // The caught exception is passed along with the warning, so the execution receives
            // both the generic failure type and its cause.
            jobExecution.onWarning(new FailedToDeleteDependentSupportBundleException(), e);
        }

    }

    protected void deleteTunnelBundle(JobExecution<Void> jobExecution, String tunnelId) {
        try (TNexusClient tunnel = tunnelConnector.acquire(tunnelId)) {
            tunnel.deleteSupportBundle(bundleId);
        } catch (Exception e) {
            // The log line includes the tunnel id because every peer records the same warning
            // type.
            log.warn("Could not delete bundle from tunnel " + tunnelId, e);
            jobExecution.onWarning(new FailedToDeleteDependentSupportBundleException(), e);
        }
    }
}
