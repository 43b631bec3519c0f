/*
 * Builds the manager's health report as a job. It runs a fixed series of diagnostics checks,
 * raising progress from 10 to 60, then asks each local online replicator for its own health
 * through child jobs and combines everything into one ManagerHealthInfo. The nested replicator job
 * fetches one replicator's health over a client and hands the remote task to the job engine. A
 * shared result function captures the check outcomes. It is applied directly when there are no
 * child jobs, or after the forked children finish. In that case failed children become warnings
 * and the report is built from the ones that succeeded.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.DiskUsage;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.config.TunnelConnectivity;
import com.vmware.h4.jobengine.ChildJobManager;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.api.exceptions.FailedToRetrieveReplicatorHealthException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.job.SuspendableJob;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.DiagnosticsService;
import com.vmware.h4.replicator.api.ReplicatorHealthInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.h4.version.ProductVersion;
import com.vmware.task.rest.model.ApiTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class ManagerHealthInfoJob extends SuspendableJob implements Job<ManagerHealthInfo> {
    @Autowired
    protected DiagnosticsService diagnosticsService;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected ReplicatorRepo replicatorRepo;

    @Autowired
    protected JobFactory jobFactory;

    /**
     * Child job that queries a single replicator; its result is that replicator's health info,
     * passed through unchanged.
     */
    public static class ReplicatorHealthJob extends SuspendableJob implements Job<ReplicatorHealthInfo> {
        protected final ReplicatorInfo r;

        public ReplicatorHealthJob(ReplicatorInfo r) {
            this.r = r;
        }

        @Override
        public ReplicatorHealthInfo execute(JobExecution<ReplicatorHealthInfo> jobExecution) {
            ApiTask<ReplicatorHealthInfo> healthInfoTask;
            // The client is closed as soon as the remote task has been started; nextStep then
            // follows that task on behalf of replicator r.id, with 90 as the step's progress
            // value.
            try (ReplicatorClient rtr = replicatorConnector.acquire(r)) {
                healthInfoTask = rtr._healthInfo();
            }
            return nextStep(jobExecution, healthInfoTask,
                    r.id, 90, healthInfo -> healthInfo);
        }

        @Override
        public WorkflowInfo getWorkflowInfo() {
            // The replicator id is the resource id here, which is what the parent's warning reads
            // from a failed child's workflow info.
            return new WorkflowInfo("health", ServiceType.REPLICATOR.name(), r.id.toString(), true, null);
        }
    }

    @Override
    public ManagerHealthInfo execute(JobExecution<ManagerHealthInfo> jobExecution) {
        // Checks run one after another, each followed by a progress update, so the execution's
        // progress shows which check it has reached.
        ApiError lsError = diagnosticsService.checkLookupServiceConnectivity();
        jobExecution.onProgress(10);

        ApiError dbError = diagnosticsService.checkDbConnectivity();
        jobExecution.onProgress(20);

        ApiError ntpError = diagnosticsService.checkNtpConnectivity();
        jobExecution.onProgress(30);

        List<ReplicatorInfo> onlineReplicators = replicatorRepo.findOnlineReplicators();
        jobExecution.onProgress(40);

        // Only replicators the diagnostics service reports as local are checked for a
        // lookup-service URL mismatch and later polled for health. The callback lets that check
        // touch the execution while it works through them.
        List<ReplicatorInfo> localOnlineReplicators =
                diagnosticsService.getLocalReplicators(onlineReplicators);
        ApiError localReplicatorsLsMismatch =
                diagnosticsService.checkLocalReplicatorsLsUrlMismatch(
                        localOnlineReplicators, onTouch -> jobExecution.touch());
        jobExecution.onProgress(50);

        DiskUsage diskUsage = diagnosticsService.checkDiskUsage();
        jobExecution.onProgress(51);

        // The tunnel error is used twice: directly in the report and, in V2V mode, inside the
        // local tunnel's connectivity entry.
        ApiError tunnelError = diagnosticsService.checkTunnelConnectivity();
        jobExecution.onProgress(55);

        ApiError ssoAdminError = diagnosticsService.checkSsoConnectivity();
        jobExecution.onProgress(60);

        // Stays empty unless the runtime is V2V, in which case it holds exactly one entry for the
        // local tunnel instance.
        List<TunnelConnectivity> tunnelConnectivity = new ArrayList<>();
        if (runtimeConfig.isV2V()) {
            tunnelConnectivity.add(new TunnelConnectivity(
                    new TunnelApiEndpoint(
                            runtimeConfig.getLocalTunnelInstanceId(),
                            runtimeConfig.tunnelUrl(),
                            runtimeConfig.tunnelCertificate()),
                    tunnelError));
        }

        // Deferred so both paths below build the report the same way. The timestamp and the
        // offline replicator list are read when the function is applied, not when the checks ran.
        Function<List<ReplicatorHealthInfo>, ManagerHealthInfo> result =
                onlineReplicatorsHealths -> new ManagerHealthInfo(
                "VMware Cloud Director Availability Manager Service",
                ProductVersion.FULL_VERSION,
                ProductVersion.BUILD_TIMESTAMP,
                runtimeConfig.instanceUuid(),
                runtimeConfig.getRuntimeId(),
                System.currentTimeMillis(),
                runtimeConfig.getMgmtAddress(),
                replicatorRepo.findOfflineReplicators(),
                onlineReplicators,
                onlineReplicatorsHealths,
                lsError,
                dbError,
                ntpError,
                localReplicatorsLsMismatch,
                diskUsage,
                tunnelError,
                ssoAdminError,
                diagnosticsService.getServiceBootTimestamp(),
                diagnosticsService.getApplianceBootTimestamp(),
                tunnelConnectivity);
        // One health child job per local online replicator, each created through the job factory.
        List<Job<ReplicatorHealthInfo>> replicatorHealthJobs =
                localOnlineReplicators.stream()
                        .map(r -> jobFactory.mkReplicatorHealthJob(r))
                        .collect(Collectors.toList());
        // With no children to fork, the report is returned at once with an empty replicator health
        // list.
        if (replicatorHealthJobs.isEmpty()) {
            return result.apply(Collections.emptyList());
        } else {
            // When some children fail, each failed replicator is recorded as a warning naming its
            // resource id. The parent is then resumed with the health of the children that
            // succeeded, so one failing replicator does not fail the whole report.
            ChildJobManager.OnError<ReplicatorHealthInfo, ManagerHealthInfo> onError =
                    (parentExecution, succeededTasks, failedTasks) -> {
                        for (Task<ReplicatorHealthInfo> failedTask : failedTasks) {
                            parentExecution.onWarning(
                                    new FailedToRetrieveReplicatorHealthException(
                                            failedTask.workflowInfo.resourceId),
                                    failedTask.getError());
                        }
                        List<ReplicatorHealthInfo> onlineReplicatorsHealths =
                                succeededTasks.stream()
                                        .map(t -> t.getResult())
                                        .collect(Collectors.toList());
                        jobEngine.resume(
                                parentExecution, j -> result.apply(onlineReplicatorsHealths));
                    };

            // Children share the progress range from 60 to 90; when all of them succeed, their
            // results go straight into the report.
            return fork(jobExecution, 60.0, 90.0, replicatorHealthJobs, onError,
                    onlineReplicatorsHealths -> result.apply(onlineReplicatorsHealths));
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Manager health carries no resource id, unlike the per-replicator child job.
        return new WorkflowInfo("health", ServiceType.MANAGER.name(), null, true, null);
    }
}
