/*
 * Builds a health report for this replicator. It first reads the offline and online manager peers
 * in sanitized form, then runs the DiagnosticsService checks one after another, reporting progress
 * after each. All these values are captured by the `result` function, which assembles the
 * ReplicatorHealthInfo once the VC connectivity results are known. If the lookup service gateway
 * or SSO info is missing, the VC lookup throws, or there are no manager/VC pairs, the report is
 * built with an empty VC error map. Otherwise one CheckVcConnectivityJob is forked per manager and
 * VC pair, and their results fill the report.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.DiskUsage;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.jobengine.ChildJobManager;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.ReplicatorHealthInfo;
import com.vmware.h4.replicator.api.VcConnectivityInfo;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.diagnostics.DiagnosticsService;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.services.AllowedVcentersService;
import com.vmware.h4.version.ProductVersion;
import com.vmware.vlsi.client.sso.ServiceEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the health checks as a suspendable job, so the VC checks can run as forked child jobs.
 */
public class ReplicatorHealthInfoJob extends SuspendableJob<ReplicatorHealthInfo> implements Job<ReplicatorHealthInfo> {

    private static final Logger log = LoggerFactory.getLogger(ReplicatorHealthInfoJob.class);

    @Autowired
    protected DiagnosticsService diagnosticsService;

    @Autowired
    protected ManagerRepo managerRepo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected AllowedVcentersService allowedVcenters;

    @Override
    public ReplicatorHealthInfo execute(JobExecution<ReplicatorHealthInfo> jobExecution) {
        // Offline and online peers are sanitized before being placed in the report.
        List<ManagerPeer> offlineManagers = managerRepo
                .findOfflineManagers().stream()
                .map(m -> m.sanitized())
                .collect(Collectors.toList());
        List<ManagerPeer> onlineManagers = managerRepo
                .findOnlineManagers().stream()
                .map(m -> m.sanitized())
                .collect(Collectors.toList());

        // Each check returns an ApiError for its own target. The progress values after the checks
        // rise from 10 to 61 in call order.
        ApiError lsError = diagnosticsService.checkLookupServiceConnectivity();
        jobExecution.onProgress(10);

        ApiError dbError = diagnosticsService.checkDbConnectivity();
        jobExecution.onProgress(30);

        ApiError lwdError = diagnosticsService.checkLwdConnectivity();
        jobExecution.onProgress(40);

        ApiError hbrError = diagnosticsService.checkHbrConnectivity();
        jobExecution.onProgress(50);

        ApiError h4dmError = diagnosticsService.checkH4dmConnectivity();
        jobExecution.onProgress(55);

        ApiError ntpError = diagnosticsService.checkNtpConnectivity();
        jobExecution.onProgress(60);

        DiskUsage diskUsage = diagnosticsService.checkDiskUsage();
        jobExecution.onProgress(61);

        // Shared by every exit path, so the report always has the same shape. The timestamp and
        // boot times are read only when this function is applied, which may be after the child
        // jobs finish.
        Function<List<VcConnectivityInfo>, ReplicatorHealthInfo> result =
                vcConnectivityInfos -> new ReplicatorHealthInfo(
                        "VMware Cloud Director Availability Replicator Service",
                        ProductVersion.FULL_VERSION,
                        ProductVersion.BUILD_TIMESTAMP,
                        runtimeConfig.instanceUuid(),
                        runtimeConfig.getRuntimeId(),
                        System.currentTimeMillis(),
                        runtimeConfig.getMgmtAddress(),
                        offlineManagers,
                        onlineManagers,
                        lsError,
                        dbError,
                        toVcError(vcConnectivityInfos),
                        lwdError,
                        hbrError,
                        h4dmError,
                        ntpError,
                        diskUsage,
                        diagnosticsService.getServiceBootTimestamp(),
                        diagnosticsService.getApplianceBootTimestamp()
                );

        // Both the gateway and the SSO info must be set before VCs can be listed, although the log
        // message names only the lookup service. Without them the report still returns, with no VC
        // errors.
        if (runtimeConfig.lsGateway() == null || runtimeConfig.ssoInfo() == null) {
            log.warn("Can't check vc connectivity, lookup service address not configured");
            return result.apply(Collections.emptyList());
        }

        final List<ServiceEndpoint> vcs;
        try {
            // Only VCs accepted by allowedVcenters.isAllowed are returned. Any exception here is
            // logged and produces a report without VC results, so this job does not fail.
            vcs = runtimeConfig.lsGateway().findAllVcs(allowedVcenters::isAllowed);
        } catch (Exception e) {
            log.warn("Failed to retrieve all VCs registered to the lookup service", e);
            return result.apply(Collections.emptyList());
        }
        jobExecution.onProgress(65);

        // Uses findAll, not the online or offline lists above, to choose the managers whose VC
        // links are checked.
        List<ManagerPeer> managers = managerRepo.findAll();

        // Builds the cross product of managers and VCs, one job per pair. For example, 2 managers
        // and 3 VCs give 6 jobs.
        List<Job<VcConnectivityInfo>> vcConnetivityJobs = new ArrayList<>();
        for (ManagerPeer manager : managers) {
            for (ServiceEndpoint vc : vcs) {
                vcConnetivityJobs.add(jobFactory.mkCheckVcConnectivityJob(manager.id, vc.getInstanceId()));
            }
        }
        // With no managers or no VCs there is nothing to fork, so the report is returned directly.
        if (vcConnetivityJobs.isEmpty()) {
            return result.apply(Collections.emptyList());
        }

        // Child failures are recorded only as warnings on the parent execution. The parent is then
        // resumed with the results of the children that succeeded, so the report can cover fewer
        // pairs than were forked.
        ChildJobManager.OnError<VcConnectivityInfo, ReplicatorHealthInfo> onError = (parentExecution, succeededTasks, failedTasks) -> {
            log.debug("CheckVcConnectivityJob should not have failed but it did, will not fail this job because of that.");
            for (Task<VcConnectivityInfo> failedTask : failedTasks) {
                parentExecution.onWarning(new GenericServerException(), failedTask.getError());
            }
            List<VcConnectivityInfo> vcConnectivityInfos = succeededTasks.stream().map(t -> t.getResult()).collect(Collectors.toList());
            jobEngine.resume(parentExecution, j -> result.apply(vcConnectivityInfos));
        };

        // Forks the child jobs with the bounds 70.0 and 90.0. When every child succeeds, their
        // results are passed straight to `result`.
        return fork(jobExecution, 70.0, 90.0, vcConnetivityJobs, onError, vcConnectivityInfos -> result.apply(vcConnectivityInfos));
    }

    /**
     * Groups the results by the manager id string, then by VC id. For example, (m1, vcA, null) and
     * (m1, vcB, e) give {"m1": {vcA: null, vcB: e}}. A repeated VC for the same manager keeps the
     * last error, and an empty list gives an empty map.
     */
    protected static Map<String, Map<String, ApiError>> toVcError(List<VcConnectivityInfo> vcConnectivityInfos) {
        Map<String, Map<String, ApiError>> vcError = new HashMap<>();
        for (VcConnectivityInfo info : vcConnectivityInfos) {
            // computeIfAbsent creates the inner map the first time a manager id appears.
            Map<String, ApiError> vcErrorsForManager = vcError.computeIfAbsent(info.managerId.toString(), k -> new HashMap<>());
            vcErrorsForManager.put(info.vcId, info.error);
        }
        return vcError;
    }

    public WorkflowInfo getWorkflowInfo() {
        // Tags the workflow as "health" for the REPLICATOR service type, with no resource id.
        return new WorkflowInfo("health", ServiceType.REPLICATOR.name(), null, true, null);
    }

    /**
     * Checks a single manager-to-VC link. The check's ApiError, which may be null, is returned as
     * data inside VcConnectivityInfo rather than thrown by this method.
     */
    public static class CheckVcConnectivityJob implements Job<VcConnectivityInfo> {

        protected final UUID managerId;

        protected final String vcId;

        @Autowired
        protected DiagnosticsService diagnosticsService;

        public CheckVcConnectivityJob(UUID managerId, String vcId) {
            this.managerId = managerId;
            this.vcId = vcId;
        }

        @Override
        public VcConnectivityInfo execute(JobExecution<VcConnectivityInfo> jobExecution) {
            ApiError error = diagnosticsService.checkVcConnectivity(managerId, vcId);
            return new VcConnectivityInfo(managerId, vcId, error);
        }

        public WorkflowInfo getWorkflowInfo() {
            // Uses the VC id as the resource, so each child workflow can be told apart.
            return new WorkflowInfo("health", "vc", vcId, true, null);
        }
    }
}
