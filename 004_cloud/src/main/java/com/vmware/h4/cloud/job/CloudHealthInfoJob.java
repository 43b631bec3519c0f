/*
 * Collects a health snapshot of the cloud service. It first starts an asynchronous health request
 * to the local manager, then runs synchronous checks of the lookup service, Cloud Director, the
 * tunnel, the manager, the database and NTP, and reads disk usage, raising progress after each
 * step. A deferred function captures all these results and builds the CloudHealthInfo. If the
 * manager request was started, that function runs once the request's task completes; otherwise it
 * runs at once with no manager health. Manager health problems become warnings, so a report is
 * produced either way.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.api.exceptions.FailedToRetrieveManagerHealthException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.service.DiagnosticsService;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.common.api.DiskUsage;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.config.TunnelConnectivity;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.exceptions.common.CloudDirectorNotConfiguredException;
import com.vmware.h4.exceptions.common.TunnelNotConfiguredException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.version.ProductVersion;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.function.Function;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job to collect service health information (self-diagnostics).
 */
public class CloudHealthInfoJob extends C4BaseJob implements Job<CloudHealthInfo> {
    private static final Logger log = LoggerFactory.getLogger(CloudHealthInfoJob.class);

    @Autowired
    protected DiagnosticsService diagnosticsService;
    @Autowired
    protected ManagerConnector managerConnector;
    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Override
    public CloudHealthInfo execute(JobExecution<CloudHealthInfo> jobExecution) {
        // Stays null when the admin client cannot be acquired or the request throws; null selects
        // the immediate result at the end of the method.
        ApiTask<ManagerHealthInfo> managerHealthTask = null;
        try (ManagerClient client = managerConnector.acquireAdmin()) {
            managerHealthTask = client.healthInfo();
        } catch (Exception e) {
            log.warn("Unable to retrieve local manager health info", e);
            jobExecution.onWarning(new FailedToRetrieveManagerHealthException(), e);
        }

        jobExecution.onProgress(5);
        ApiError lsError = diagnosticsService.checkLookupServiceConnectivity();
        jobExecution.onProgress(10);
        ApiError vcdError;
        // A blank URL (null, empty or whitespace only) is reported as not configured, and no
        // connection attempt is made.
        if (TextUtils.isBlank(runtimeConfig.vcdUrl())) {
            vcdError = diagnosticsService.convertToApiError(new CloudDirectorNotConfiguredException());
        } else {
            vcdError = diagnosticsService.checkVcdConnectivity();
        }
        jobExecution.onProgress(20);
        List<TunnelConnectivity> tunnelConnectivity = diagnosticsService.checkTunnelConnectivity();
        // Only the first entry's error becomes the top-level tunnel error, while the whole list is
        // still reported. An empty list is reported as no tunnel configured.
        ApiError tunnelError = tunnelConnectivity.isEmpty() ? diagnosticsService.convertToApiError(new TunnelNotConfiguredException()) : tunnelConnectivity.get(0).error;
        jobExecution.onProgress(30);
        ApiError managerError = diagnosticsService.checkManagerConnectivity();
        jobExecution.onProgress(40);
        ApiError dbError = diagnosticsService.checkDbConnectivity();
        jobExecution.onProgress(50);
        ApiError ntpError = diagnosticsService.checkNtpConnectivity();
        jobExecution.onProgress(60);
        DiskUsage diskUsage = diagnosticsService.checkDiskUsage();
        jobExecution.onProgress(61);

        // The result is built lazily, so the System.currentTimeMillis timestamp reflects when the
        // report is assembled. On the asynchronous path that is after the manager task finishes.
        Function<ManagerHealthInfo, CloudHealthInfo> result = managerHealthInfo -> new CloudHealthInfo(
            "VMware Cloud Director Availability Cloud Service",
            ProductVersion.FULL_VERSION,
            ProductVersion.BUILD_TIMESTAMP,
            runtimeConfig.instanceUuid(),
            runtimeConfig.getRuntimeId(),
            System.currentTimeMillis(),
            runtimeConfig.getMgmtAddress(),
            tunnelError,
            tunnelConnectivity,
            vcdError,
            managerError,
            managerHealthInfo,
            lsError,
            dbError,
            ntpError,
            diskUsage,
            diagnosticsService.getServiceBootTimestamp(),
            diagnosticsService.getApplianceBootTimestamp()
        );

        if (managerHealthTask != null) {
            // Waits on the manager task, passing 90 as the progress value. On success the task's
            // health info fills the report. On error the job resumes through the engine, logs and
            // warns, and still returns a report with null manager health.
            return nextStep(jobExecution, managerHealthTask, 90,
                (ReplicationListener.NextStep) healthInfo -> result.apply((ManagerHealthInfo) healthInfo),
                (ReplicationListener.OnError) error -> jobEngine.resume(jobExecution, j -> {
                    log.warn("Unable to retrieve local manager health info", error);
                    jobExecution.onWarning(new FailedToRetrieveManagerHealthException(), error);
                    return result.apply(null);
                })
            );
        }

        // Reached only when the manager request could not be started; the warning was already
        // recorded in the catch block.
        return result.apply(null);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("health", ServiceType.CLOUD.name(), null);
    }

}
