/*
 * Adds the tunnel's own support bundle to a replicator support bundle. On the "onprem" profile it
 * asks the tunnel to generate a bundle with the same id, polls that task until it finishes, and
 * downloads the result into the service's tunnel bundle folder. On other profiles nothing extra is
 * gathered.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.diagnostics.SupportBundleJob;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.diagnostics.ReplicatorSupportBundleService;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.TNexusClient;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

public class ReplicatorSupportBundleJob extends SupportBundleJob {

    private static final Logger log = LoggerFactory.getLogger(ReplicatorSupportBundleJob.class);

    /**
     * Optional injection, so this field can be absent. It is used only after the onprem profile
     * check passes.
     */
    @Autowired(required = false)
    protected TunnelConnector tunnelConnector;

    @Autowired
    protected Environment environment;

    @Autowired
    protected ReplicatorSupportBundleService service;

    @Autowired
    protected JobFactory jobFactory;

    /**
     * Defaults to 1800000 when the property is unset. It is the limit passed to waitForTask.
     */
    @Value("${diagnostics.bundle.timeout:1800000}")
    protected long timeout;

    /**
     * Each job instance creates its own TaskPoller.
     */
    private final TaskPoller taskPoller = new TaskPoller();

    public ReplicatorSupportBundleJob(UUID bundleId, String owner) {
        super(bundleId, owner);
    }

    protected void gatherDependentBundles(JobExecution<SupportBundleInfo> jobExecution, UUID bundleId) {
        // Returns early on any profile other than "onprem", so no tunnel connection is attempted.
        if (!environment.acceptsProfiles(Profiles.of("onprem"))) {
            return;
        }
        // Try-with-resources closes the tunnel client on every exit, including the early return
        // after a failed task.
        try (TNexusClient tunnel = tunnelConnector.acquire()) {
            ApiTask<SupportBundleInfo> task = tunnel.generateSupportBundle(bundleId);
            // Polls the tunnel task using the value 100L and the configured timeout. On each poll
            // callback it calls jobExecution.touch().
            task = taskPoller.waitForTask(tunnel.task, task.id, t -> jobExecution.touch(), null, SupportBundleInfo.class, 100L, timeout);
            // A failed tunnel task is only logged, so the main bundle is still produced without
            // the tunnel part.
            if (task.isFailed()) {
                log.warn("Could not generate support bundle for tunnel due to {}", task.getError());
                return;
            }

            log.debug("Downloading support bundle for tunnel");
            File tunnelBundle = new File(service.getTunnelBundleFolder(bundleId), "tun.tar.bz2");
            // The download also calls touch as it runs. The file name is always "tun.tar.bz2"
            // inside the folder for this bundle id.
            tunnel.downloadSupportBundle(tunnelBundle, bundleId, jobExecution::touch);
        }
    }

    protected void executeSupportBundleRemovalJob() {
        // Requests a removal job for the same bundle id from JobFactory. The returned value is not
        // used here.
        jobFactory.supportBundleRemovalJob(bundleId);
    }
}
