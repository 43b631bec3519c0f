/*
 * Unpairs this replicator from one stored cloud. execute first removes the manager locally, then
 * asks the cloud to unpair the stored vcenterSite for this instance. Any failure of that remote
 * call becomes a job warning, so the local unpairing still completes. Routes are reset at the end,
 * and progress is reported at 5, 45 and 80.
 */
package com.vmware.h4.replicator.job.onprem;

import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.CloudNotFoundException;
import com.vmware.h4.replicator.api.vcloud.CloudCredentials;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.services.ManagerService;
import com.vmware.h4.replicator.services.onprem.CloudConnector;
import com.vmware.h4.replicator.services.onprem.CloudRepo;
import com.vmware.h4.replicator.tunnel.RouteManager;

import java.net.URI;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Un-pairing from a cloud, run as a job so the
 * operation can be monitored.
 */
public class UnpairJob implements Job<Void> {

    private static final Logger log = LoggerFactory.getLogger(UnpairJob.class);

    @Autowired
    protected CloudRepo cloudRepo;

    @Autowired
    protected CloudConnector cloudConnector;

    @Autowired
    protected ManagerService managerService;

    @Autowired
    protected H4SecurityHolder securityHolder;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected RouteManager routeManager;

    public final UUID cloudId;
    public final CloudCredentials cloudCreds;

    public UnpairJob(final UUID cloudId, final CloudCredentials cloudCreds) {
        this.cloudId = cloudId;
        this.cloudCreds = cloudCreds;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        log.debug("Un-pairing with cloud {} ..", cloudId);

        // An unknown cloudId fails here, before any local state is changed.
        final CloudDetails cloudDetails = cloudRepo.findById(cloudId).orElseThrow(() -> new CloudNotFoundException(cloudId.toString()));


        log.info("Breaking the pair from the replicator side..");

        jobExecution.onProgress(5);

        // The local removal comes before the remote call, so the replicator side is unpaired even
        // if the cloud cannot be reached.
        managerService.remove(cloudId, securityHolder.getPrincipal());

        log.info("Broke the pairing from the replicator side. Attempting to un-pair from the cloud {} ..", cloudDetails);

        jobExecution.onProgress(45);

        // The connection uses the stored API URL and thumbprint, but the credentials passed to
        // this job.
        try (CloudClient client = cloudConnector.acquire(URI.create(cloudDetails.apiUrl), cloudDetails.thumbprint, cloudCreds)) {
            client.unpair(cloudDetails.vcenterSite, runtimeConfig.instanceUuid());
            log.info("Successfully un-pair from the cloud - managerId = {}", cloudId);
        } catch (Exception e) {
            // report as a warning and go on
            Exception error = e;
            // A NotAuthenticatedException from the cloud is reported as a
            // RemoteAuthenticationFailureException; any other exception is reported as thrown.
            if (e instanceof NotAuthenticatedException) {
                error = new RemoteAuthenticationFailureException();
            }

            log.warn("Failed to un-pair from the cloud - managerId = {}", cloudId);
            // The same exception is passed as both arguments, and execute goes on to reset routes.
            jobExecution.onWarning(error, error);
        }

        jobExecution.onProgress(80);

        // re-seed routes.
        log.debug("Resetting local routes..");
        // Runs whether or not the remote unpair succeeded.
        routeManager.resetAllRoutes();

        return null;
    }

    public WorkflowInfo getWorkflowInfo() {
        // cloudId must be non-null, since it is turned into text for the workflow target.
        return new WorkflowInfo("unpairWithCloud", "site", cloudId.toString());
    }
}
