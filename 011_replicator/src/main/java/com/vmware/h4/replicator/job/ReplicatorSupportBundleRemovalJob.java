/*
 * Extends bundle removal to the tunnel. On the "onprem" profile it asks the tunnel to delete the
 * bundle with the same id. Any exception during this step, including a failure to acquire the
 * tunnel, is logged and recorded as a warning, so the removal itself does not fail.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.diagnostics.SupportBundleRemovalJob;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.FailedToDeleteDependentSupportBundleException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.tnexus.client.TNexusClient;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

public class ReplicatorSupportBundleRemovalJob extends SupportBundleRemovalJob {

    private static final Logger log = LoggerFactory.getLogger(ReplicatorSupportBundleRemovalJob.class);

    /**
     * Optional injection, so this field can be absent. It is used only on the onprem profile.
     */
    @Autowired(required = false)
    protected TunnelConnector tunnelConnector;

    @Autowired
    protected Environment environment;

    public ReplicatorSupportBundleRemovalJob(UUID bundleId) {
        super(bundleId);
    }

    protected void deleteDependentBundles(JobExecution<Void> jobExecution) {
        // Returns early on any other profile, so the tunnel is not contacted there.
        if (!environment.acceptsProfiles(Profiles.of("onprem"))) {
            return;
        }
        deleteTunnelBundle(jobExecution);
    }

    protected void deleteTunnelBundle(JobExecution<Void> jobExecution) {
        try (TNexusClient tunnel = tunnelConnector.acquire()) {
            tunnel.deleteSupportBundle(bundleId);
        } catch (Exception e) {
            log.warn("Could not delete bundle from tunnel", e);
            // Records the failure as a FailedToDeleteDependentSupportBundleException warning
            // instead of rethrowing it.
            jobExecution.onWarning(new FailedToDeleteDependentSupportBundleException(), e);
        }
    }
}
