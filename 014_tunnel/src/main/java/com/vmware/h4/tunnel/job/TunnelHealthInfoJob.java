/*
 * Collects tunnel health by running four diagnostics checks one after another and putting their
 * results, together with version, instance and runtime identity, into one TunnelHealthInfo. Each
 * probe's outcome is stored as a field of the result, so a maintainer adding a check must also add
 * it to the constructor call.
 */
package com.vmware.h4.tunnel.job;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.DiskUsage;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.TunnelHealthInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.tunnel.config.RuntimeConfig;
import com.vmware.h4.tunnel.service.DiagnosticsService;
import com.vmware.h4.version.ProductVersion;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The {@link Job} which collects the {@link TunnelHealthInfo} of the tunnel service.
 */
public class TunnelHealthInfoJob implements Job<TunnelHealthInfo> {

    @Autowired
    protected DiagnosticsService diagnosticsService;
    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Override
    public TunnelHealthInfo execute(JobExecution<TunnelHealthInfo> jobExecution) {
        final ApiError lsError = diagnosticsService.checkLookupServiceConnectivity();
        // Progress moves to 30, 60 and 90 after the three connectivity checks and to 91 after disk
        // usage; this method never reports more than 91.
        jobExecution.onProgress(30);
        final ApiError dbError = diagnosticsService.checkDbConnectivity();
        jobExecution.onProgress(60);
        final ApiError ntpError = diagnosticsService.checkNtpConnectivity();
        jobExecution.onProgress(90);
        final DiskUsage du = diagnosticsService.checkDiskUsage();
        jobExecution.onProgress(91);
        // The report timestamp is read when the result is built, after every check has finished,
        // so it marks the end of collection, not the start.
        return new TunnelHealthInfo(
                DiagnosticsService.PRODUCT_NAME,
                ProductVersion.FULL_VERSION,
                ProductVersion.BUILD_TIMESTAMP,
                runtimeConfig.instanceUuid(),
                runtimeConfig.getRuntimeId(),
                System.currentTimeMillis(),
                runtimeConfig.getMgmtAddress(),
                lsError,
                dbError,
                ntpError,
                du,
                diagnosticsService.getServiceBootTimestamp(),
                diagnosticsService.getApplianceBootTimestamp());
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Unlike routeStatus, this WorkflowInfo uses the five-argument form, with true as its
        // fourth argument.
        return new WorkflowInfo("health", ServiceType.TUNNEL.name(), null, true, null);
    }
}
