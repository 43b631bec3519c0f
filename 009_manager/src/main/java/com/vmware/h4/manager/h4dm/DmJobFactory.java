/*
 * Builds replication jobs as container beans and hands them to the job engine, returning an API
 * view of the task that results. Each public start, stop, sync, migrate and cleanup method gets
 * its job from appCtx.getBean with constructor arguments, then passes it to execute. execute runs
 * the job under the current principal and converts the engine's result with the task converter.
 * The mk methods return a job without submitting it, and syncJob builds its job through mkSyncJob
 * with needsLocking set to true.
 */
package com.vmware.h4.manager.h4dm;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.manager.api.h4dm.DmPlannedMigrationSettings;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.DmSyncSettings;
import com.vmware.h4.manager.api.h4dm.StartDmReplicationSettings;
import com.vmware.h4.manager.h4dm.job.CleanupDmSyncJob;
import com.vmware.h4.manager.h4dm.job.DmPlannedMigrationJob;
import com.vmware.h4.manager.h4dm.job.DmSyncJob;
import com.vmware.h4.manager.h4dm.job.StartDmReplicationJob;
import com.vmware.h4.manager.h4dm.job.StopDmReplicationJob;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DmJobFactory {

    @Autowired
    protected ApplicationContext appCtx;

    @Autowired
    protected JobEngine jobEngine;

    @Autowired
    protected TaskToApiTaskConverter apiTaskConverter;

    @Autowired
    protected SecurityHolder securityHolder;

    /**
     * Spring applies explicit getBean arguments only when it creates a new instance, so each call
     * gets a job carrying its own onPremAuth and settings only if the job bean is not a shared
     * singleton.
     */
    public ApiTask<DmReplicationInfo> startJob(Optional<String> onPremAuth, StartDmReplicationSettings settings) {
        StartDmReplicationJob job =
                appCtx.getBean(StartDmReplicationJob.class, onPremAuth, settings);
        return execute(job);
    }

    public ApiTask<Void> stopJob(String replicationId) {
        StopDmReplicationJob job = appCtx.getBean(StopDmReplicationJob.class, replicationId);
        return execute(job);
    }

    /**
     * Returns the job unstarted and leaves needsLocking to the caller; the job-running path in
     * syncJob below always asks for locking.
     */
    public DmSyncJob mkSyncJob(String replicationId, DmSyncSettings settings, boolean needsLocking) {
        return appCtx.getBean(DmSyncJob.class, replicationId, settings, needsLocking);
    }

    public ApiTask<DmReplicationInfo> syncJob(String replicationId, DmSyncSettings settings) {
        DmSyncJob job = mkSyncJob(replicationId, settings, true);
        return execute(job);
    }

    public ApiTask<DmReplicationInfo> plannedMigrationJob(String replicationId,
            DmPlannedMigrationSettings settings) {
        DmPlannedMigrationJob job =
                appCtx.getBean(DmPlannedMigrationJob.class, replicationId, settings);
        return execute(job);
    }

    /**
     * Like mkSyncJob, this builds the job without running it, so the same construction serves both
     * direct callers and cleanupDmSyncJob.
     */
    public CleanupDmSyncJob mkCleanupDmSyncJob(String replicationId, boolean fullCleanup) {
        return appCtx.getBean(CleanupDmSyncJob.class, replicationId, fullCleanup);
    }

    public ApiTask<DmReplicationInfo> cleanupDmSyncJob(String replicationId, boolean fullCleanup) {
        CleanupDmSyncJob job = mkCleanupDmSyncJob(replicationId, fullCleanup);
        return execute(job);
    }

    /**
     * The principal is read when execute is called, so the engine records the job against whoever
     * is making the current request; the engine's task is then converted into the generic ApiTask
     * returned to REST callers.
     */
    protected <R> ApiTask<R> execute(Job<R> job) {
        return apiTaskConverter.toApiTask(jobEngine.execute(securityHolder.getPrincipal(), job));
    }
}
