/*
 * Builds the manager's background jobs and, for most of them, starts them and returns a task
 * handle to the API layer. Each job object comes from the Spring ApplicationContext through
 * getBean with per-call constructor arguments, so Spring injects the job's dependencies while the
 * caller supplies the data. The mk methods stop after building and return the unstarted job, so
 * callers can run or combine it themselves. The matching action methods pass the job to
 * JobEngine.execute with the owner from currentOwner(), then convert the engine's result with one
 * of the two converter fields into an ApiTask or H4ApiTask. A few jobs are looked up by bean name
 * instead of by class and then cast.
 */
package com.vmware.h4.manager.config;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.backup.FileUploadDeleteJob;
import com.vmware.h4.common.backup.RestoreJob;
import com.vmware.h4.common.model.StopSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.peer.ProviderSiteRequest;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.api.inventory.InventoryVm;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.model.SupportBundleRequest;
import com.vmware.h4.manager.api.recovery.FailoverSettings;
import com.vmware.h4.manager.api.recovery.FailoverTestSettings;
import com.vmware.h4.manager.api.recovery.MigrationSettings;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.ExportInstanceResult;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.SeedVm;
import com.vmware.h4.manager.api.replication.ShadowVmUpdate;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.api.replication.SwitchReplicatorSettings;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSettings;
import com.vmware.h4.manager.converters.TaskToH4ApiTaskConverter;
import com.vmware.h4.manager.job.BulkUpdateIndependentDiskJob;
import com.vmware.h4.manager.job.CollectAndSendTopologyTelemetryJob;
import com.vmware.h4.manager.job.ConfigureH4dmJob;
import com.vmware.h4.manager.job.DeleteSeedFilesJob;
import com.vmware.h4.manager.job.FetchReplicatorBackupJob;
import com.vmware.h4.manager.job.ManagerBackupJob;
import com.vmware.h4.manager.job.ManagerBackupRemovalJob;
import com.vmware.h4.manager.job.ManagerRecoveryPlanReplicationRecoveryJobWrapper;
import com.vmware.h4.manager.job.ManagerScheduledBackupJob;
import com.vmware.h4.manager.job.ManagerSupportBundleJob;
import com.vmware.h4.manager.job.ManagerSupportBundleRemovalJob;
import com.vmware.h4.manager.job.NotificationConfigTestEmailJob;
import com.vmware.h4.manager.job.PowerOffVmJob;
import com.vmware.h4.manager.job.RecoveryPlanCleanupFailoverTestJob;
import com.vmware.h4.manager.job.RecoveryPlanFailoverJob;
import com.vmware.h4.manager.job.RecoveryPlanFailoverTestJob;
import com.vmware.h4.manager.job.RecoveryPlanPlannedMigrationJob;
import com.vmware.h4.manager.job.RecoveryPlanValidationJob;
import com.vmware.h4.manager.job.RemoveReplicatorBackupJob;
import com.vmware.h4.manager.job.ReplicationRecoveryValidationJob;
import com.vmware.h4.manager.job.ReplicatorProxyJob;
import com.vmware.h4.manager.job.UnregisterVmDisksJob;
import com.vmware.h4.manager.job.UnregisterVmJob;
import com.vmware.h4.manager.job.VmInfoSyncJob;
import com.vmware.h4.manager.peer.PairJob;
import com.vmware.h4.manager.peer.PairProviderJob;
import com.vmware.h4.manager.peer.RepairJob;
import com.vmware.h4.manager.peer.RepairProviderJob;
import com.vmware.h4.manager.peer.UnpairJob;
import com.vmware.h4.manager.replication.ArchiveInstanceJob;
import com.vmware.h4.manager.replication.AutoPauseJob;
import com.vmware.h4.manager.replication.BulkValidateRecoverySettingsJob;
import com.vmware.h4.manager.replication.CancelMoveReplicaJob;
import com.vmware.h4.manager.replication.CleanupFailoverTestJob;
import com.vmware.h4.manager.replication.ExportInstanceJob;
import com.vmware.h4.manager.replication.FailoverJob;
import com.vmware.h4.manager.replication.FailoverTestJob;
import com.vmware.h4.manager.replication.ManagerHealthInfoJob;
import com.vmware.h4.manager.replication.ManagerRecoveredVmStorageProfileJob;
import com.vmware.h4.manager.replication.MoveReplicaJob;
import com.vmware.h4.manager.replication.PauseResumeReplicationJob;
import com.vmware.h4.manager.replication.PlannedMigrationJob;
import com.vmware.h4.manager.replication.PruneInstanceJob;
import com.vmware.h4.manager.replication.RebalanceReplicationsJob;
import com.vmware.h4.manager.replication.ReconfigureDisksJob;
import com.vmware.h4.manager.replication.ReconfigureJob;
import com.vmware.h4.manager.replication.ReverseJob;
import com.vmware.h4.manager.replication.StartPostponedReplicationJob;
import com.vmware.h4.manager.replication.StartReplicationJob;
import com.vmware.h4.manager.replication.StopDormantReplicationJob;
import com.vmware.h4.manager.replication.StopOfflineSyncJob;
import com.vmware.h4.manager.replication.StopReplicationJob;
import com.vmware.h4.manager.replication.SwitchDestinationReplicatorJob;
import com.vmware.h4.manager.replication.SwitchSourceReplicatorJob;
import com.vmware.h4.manager.replication.SyncJob;
import com.vmware.h4.manager.replication.UpdateRecoverySettingsJob;
import com.vmware.h4.manager.replication.UpdateShadowVmJob;
import com.vmware.h4.manager.replicator.EnterMaintenanceModeJob;
import com.vmware.h4.manager.replicator.ExitMaintenanceModeJob;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.model.ApiTask;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Central job factory for the h4manager service.
 *
 * It provides convenient methods to instantiate the various
 * jobs.
 */
@Component
public class JobFactory {

    /**
     * Source of every job instance. Spring applies explicit getBean arguments only when it creates
     * a new instance, so a job receives the per-call values passed here only if Spring creates it
     * for that call. Spring also picks the constructor by matching the supplied arguments, so
     * argument order and types in each lookup must fit a constructor of the job class.
     */
    @Autowired
    protected ApplicationContext appCtx;

    /**
     * Runs every job submitted by this class; each submit passes the owner string first and the
     * job after it.
     */
    @Autowired
    protected JobEngine jobEngine;

    /**
     * Converts the engine's task into an API task for most action methods here.
     */
    @Autowired
    protected TaskToH4ApiTaskConverter apiTaskConverter;

    /**
     * Gives the principal that currentOwner() returns, which becomes the owner of each submitted
     * job.
     */
    @Autowired
    protected SecurityHolder securityHolder;

    /**
     * Same declared type as apiTaskConverter but injected as a separate field. The scheduled
     * backup, file transfer, recovery plan, bulk validation and storage profile methods use this
     * field instead.
     */
    @Autowired
    protected TaskToH4ApiTaskConverter taskToApiTaskConverter;

    /**
     * Starts a replication and returns a task whose result is the ReplicationInfo. onPremAuth goes
     * to the job unchanged, so an empty Optional reaches the job as it is.
     */
    public H4ApiTask<ReplicationInfo> startReplicationJob(StartReplicationSettings settings, Optional<String>
            onPremAuth) {
        StartReplicationJob job = mkStartReplicationJob(settings, onPremAuth);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Only builds the job; nothing here runs it. The startReplicationJob method uses it, and
     * callers can also call it directly.
     */
    public StartReplicationJob mkStartReplicationJob(StartReplicationSettings settings, Optional<String> onPremAuth) {
        return appCtx.getBean(StartReplicationJob.class, settings, onPremAuth);
    }

    /**
     * Runs the job for a replication whose start was postponed; the task carries no result value.
     */
    public ApiTask<Void> startPostponedReplicationJob(ReplicationInfo replication) {
        StartPostponedReplicationJob job = mkStartPostponedReplicationJob(replication);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Builds the postponed-start job from the replication alone.
     */
    public StartPostponedReplicationJob mkStartPostponedReplicationJob(ReplicationInfo replication) {
        return appCtx.getBean(StartPostponedReplicationJob.class, replication);
    }

    /**
     * Runs the job that stops a dormant replication; the returned task has no result.
     */
    public ApiTask<Void> stopDormantReplicationJob(ReplicationInfo replication) {
        StopDormantReplicationJob job = mkStopDormantReplicationJob(replication);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Builds the dormant-stop job without running it.
     */
    public StopDormantReplicationJob mkStopDormantReplicationJob(ReplicationInfo replication) {
        return appCtx.getBean(StopDormantReplicationJob.class, replication);
    }

    /**
     * User stop: locking is requested and isAutoCleanup is false, so the job's fourth constructor
     * argument arrives as true.
     */
    public H4ApiTask<Void> stopReplicationJob(ReplicationInfo replicationInfo, StopSettings settings) {
        final StopReplicationJob job = mkStopReplicationJob(replicationInfo, settings, true, false);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Automatic stop: locking is still requested, but isAutoCleanup is true, so the fourth
     * constructor argument arrives as false.
     */
    public ApiTask<Void> autoStopReplicationJob(ReplicationInfo replicationInfo, StopSettings settings) {
        final StopReplicationJob job = mkStopReplicationJob(replicationInfo, settings, true, true);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The last flag is negated before it reaches the job. For example, (needsLocking=true,
     * isAutoCleanup=false) builds the job with (true, true), while (true, true) builds it with
     * (true, false). The job therefore receives the inverse of isAutoCleanup, not the flag itself.
     */
    public StopReplicationJob mkStopReplicationJob(ReplicationInfo replicationInfo, StopSettings settings, boolean needsLocking, boolean isAutoCleanup) {
        return appCtx.getBean(StopReplicationJob.class, replicationInfo, settings,
                needsLocking, !isAutoCleanup);
    }

    /**
     * needsLocking and trackDestination reach the job unchanged. failoverJob below always passes
     * false for trackDestination, so a caller that needs true must build the job here and run it
     * itself.
     */
    public FailoverJob mkFailoverJob(ReplicationInfo replicationInfo, FailoverSettings failoverSettings, boolean needsLocking, boolean trackDestination) {
        return appCtx.getBean(FailoverJob.class, replicationInfo, failoverSettings, needsLocking, trackDestination);
    }

    /**
     * Builds a failover test job from the replication and test settings without running it.
     */
    public FailoverTestJob mkFailoverTestJob(ReplicationInfo replicationInfo, FailoverTestSettings failoverSettings) {
        return appCtx.getBean(FailoverTestJob.class, replicationInfo, failoverSettings);
    }

    /**
     * Builds the job that cleans up after a failover test; it needs only the replication.
     */
    public CleanupFailoverTestJob mkCleanupFailoverTestJob(ReplicationInfo replicationInfo) {
        return appCtx.getBean(CleanupFailoverTestJob.class, replicationInfo);
    }


    /**
     * trackDestination is fixed at false, and the caller supplies needsLocking; the task result is
     * RecoveryInfo.
     */
    public H4ApiTask<RecoveryInfo> failoverJob(ReplicationInfo replicationInfo, FailoverSettings failoverSettings, boolean needsLocking) {
        final FailoverJob failoverJob = mkFailoverJob(replicationInfo, failoverSettings, needsLocking, false);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), failoverJob));
    }

    /**
     * Builds a planned migration job; the migration settings go to the job as given.
     */
    public PlannedMigrationJob mkPlannedMigrationJob(ReplicationInfo replicationInfo, MigrationSettings migrationSettings) {
        return appCtx.getBean(PlannedMigrationJob.class, replicationInfo, migrationSettings);
    }

    /**
     * Runs the planned migration; the task result is RecoveryInfo, the same type failover returns.
     */
    public H4ApiTask<RecoveryInfo> plannedMigrationJob(ReplicationInfo replicationInfo, MigrationSettings migrationSettings) {
        final PlannedMigrationJob plannedMigrationJob = mkPlannedMigrationJob(replicationInfo, migrationSettings);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), plannedMigrationJob));
    }

    /**
     * Runs a failover test built by mkFailoverTestJob.
     */
    public H4ApiTask<RecoveryInfo> failoverTestJob(ReplicationInfo replicationInfo, FailoverTestSettings failoverSettings) {
        final FailoverTestJob failoverJob = mkFailoverTestJob(replicationInfo, failoverSettings);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), failoverJob));
    }

    /**
     * Runs the cleanup job; the task has no result value.
     */
    public H4ApiTask<Void> cleanupFailoverTestJob(ReplicationInfo replicationInfo) {
        final CleanupFailoverTestJob cleanupJob = mkCleanupFailoverTestJob(replicationInfo);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), cleanupJob));
    }

    /**
     * Built straight from the context with no mk counterpart. The task result has the
     * RecoverySettings type, the same type as the input settings.
     */
    public H4ApiTask<RecoverySettings> recoverySettingsJob(ReplicationInfo replication, RecoverySettings settings) {
        final UpdateRecoverySettingsJob updateRecoverySettingsJob = appCtx.getBean(UpdateRecoverySettingsJob.class, replication, settings);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), updateRecoverySettingsJob));

    }

    /**
     * Builds a sync job for one replication without running it.
     */
    public SyncJob mkSyncJob(ReplicationInfo replication) {
        return appCtx.getBean(SyncJob.class, replication);
    }

    /**
     * Runs the sync built by mkSyncJob; the result is the ReplicationInfo.
     */
    public H4ApiTask<ReplicationInfo> syncReplicationJob(ReplicationInfo replication) {
        final SyncJob syncJob = mkSyncJob(replication);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), syncJob));
    }

    /**
     * Builds and runs the offline-sync stop in one place; there is no mk method for this job.
     */
    public ApiTask<ReplicationInfo> stopOfflineSyncJob(ReplicationInfo replication) {
        StopOfflineSyncJob job = appCtx.getBean(StopOfflineSyncJob.class, replication);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * isPause true selects the pause behaviour of the shared job type.
     */
    public H4ApiTask<ReplicationInfo> pauseReplicationJob(ReplicationInfo replication) {
        final PauseResumeReplicationJob pauseJob = mkPauseResumeReplicationJob(true, replication);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), pauseJob));
    }

    /**
     * isPause false selects resume on the same job type that pause uses.
     */
    public H4ApiTask<ReplicationInfo> resumeReplicationJob(ReplicationInfo replication) {
        final PauseResumeReplicationJob resumeJob = mkPauseResumeReplicationJob(false, replication);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), resumeJob));
    }

    /**
     * Looked up by the bean name pauseResumeJob, not by class, so the cast throws
     * ClassCastException if that name is bound to another type. The arguments go in the order
     * isPause then replication, which differs from the order of most other lookups here.
     */
    public PauseResumeReplicationJob mkPauseResumeReplicationJob(boolean isPause, ReplicationInfo replication) {
        final PauseResumeReplicationJob pauseResumeJob = (PauseResumeReplicationJob) appCtx.getBean("pauseResumeJob", isPause, replication);
        return pauseResumeJob;
    }


    /**
     * instanceId names the replication instance to prune; the task has no result.
     */
    public H4ApiTask<Void> pruneInstanceJob(ReplicationInfo replication, String instanceId) {
        final PruneInstanceJob pruneInstanceJob = appCtx.getBean(PruneInstanceJob.class, replication, instanceId);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), pruneInstanceJob));
    }

    /**
     * Archives one instance; the task result is that instance's details.
     */
    public ApiTask<ReplicationInstanceDetails> archiveInstanceJob(ReplicationInfo replication, String instanceId) {
        final ArchiveInstanceJob archiveInstanceJob = appCtx.getBean(ArchiveInstanceJob.class, replication, instanceId);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), archiveInstanceJob));
    }

    public ApiTask<ExportInstanceResult> exportInstanceJob(ReplicationInfo replication,
                                                           ExportInstanceSettings settings) {
        // Looked up by the bean name exportInstanceJob and cast, the same name-based lookup as
        // pause and resume.
        final ExportInstanceJob exportInstanceJob = (ExportInstanceJob) appCtx.getBean("exportInstanceJob", replication, settings);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), exportInstanceJob));
    }

    /**
     * The owner argument goes into the job. It is separate from the owner of the engine task,
     * which always comes from currentOwner(), so the two can differ.
     */
    public ApiTask<SupportBundleInfo> supportBundleJob(UUID bundleId, String owner, SupportBundleRequest request) {
        final ManagerSupportBundleJob job = appCtx.getBean(ManagerSupportBundleJob.class, bundleId, owner, request);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Removes a support bundle by id; the task has no result.
     */
    public ApiTask<Void> supportBundleRemovalJob(UUID bundleId) {
        final ManagerSupportBundleRemovalJob job = appCtx.getBean(ManagerSupportBundleRemovalJob.class, bundleId);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Applies reconfigure settings to a replication; the task result is the ReplicationInfo.
     */
    public H4ApiTask<ReplicationInfo> reconfigureReplicationJob(ReplicationInfo replication, ReconfigureSettings settings) {
        final ReconfigureJob reconfigureJob = appCtx.getBean(ReconfigureJob.class, replication, settings);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), reconfigureJob));
    }

    /**
     * shouldPause goes to the job as its third argument. The result lists the replicated disks,
     * not the whole replication.
     */
    public H4ApiTask<List<ReplicatedDiskInfo>> reconfigureDisksJob(ReplicationInfo replication, DiskSettings settings, boolean shouldPause) {
        final ReconfigureDisksJob reconfigureJob = appCtx.getBean(ReconfigureDisksJob.class, replication, settings,  shouldPause);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), reconfigureJob));
    }

    /**
     * Runs a reverse job for the replication; the result is a ReplicationInfo.
     */
    public H4ApiTask<ReplicationInfo> reverseJob(ReplicationInfo replication) {
        final ReverseJob job = appCtx.getBean(ReverseJob.class, replication);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Keyed only by replicator id; the task result describes that replicator.
     */
    public H4ApiTask<ReplicatorInfo> enterMaintenanceModeJob(UUID replicatorId) {
        final EnterMaintenanceModeJob job = appCtx.getBean(EnterMaintenanceModeJob.class, replicatorId);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Mirror of enterMaintenanceModeJob, with the same argument and result types.
     */
    public H4ApiTask<ReplicatorInfo> exitMaintenanceModeJob(UUID replicatorId) {
        final ExitMaintenanceModeJob job = appCtx.getBean(ExitMaintenanceModeJob.class, replicatorId);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }


    /**
     * The placement settings go to the move job; the result is the list of replicated disks.
     */
    public H4ApiTask<List<ReplicatedDiskInfo>> moveReplicaJob(ReplicationInfo replication, ReplicationPlacement settings) {
        final MoveReplicaJob moveJob = appCtx.getBean(MoveReplicaJob.class, replication, settings);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), moveJob));
    }

    /**
     * Needs only the replication; the result has the same disk list type as moveReplicaJob.
     */
    public H4ApiTask<List<ReplicatedDiskInfo>> cancelMoveReplicaJob(ReplicationInfo replication) {
        final CancelMoveReplicaJob cancelMoveJob = appCtx.getBean(CancelMoveReplicaJob.class, replication);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), cancelMoveJob));
    }

    /**
     * Fire and forget: the engine's return value is dropped, so the caller gets no handle to watch
     * the sync or learn that it failed.
     */
    public void sourceVmInfoSyncJob(List<VmConfigInfo> vmConfigs) {
        final VmInfoSyncJob job = appCtx.getBean(VmInfoSyncJob.class, vmConfigs);
        jobEngine.execute(currentOwner(), job);
    }

    /**
     * Builds through mkSwitchDestinationReplicatorJob and runs in one expression, so this path and
     * direct callers of the mk method create the job the same way.
     */
    public ApiTask<ReplicationInfo> switchDestinationReplicatorJob(String replicationId, SwitchReplicatorSettings settings) {
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), mkSwitchDestinationReplicatorJob(replicationId, settings)));
    }

    public SwitchDestinationReplicatorJob mkSwitchDestinationReplicatorJob(String replicationId, SwitchReplicatorSettings settings) {
        // The replication is identified by its id string here, not by a ReplicationInfo.
        final SwitchDestinationReplicatorJob job = appCtx.getBean(SwitchDestinationReplicatorJob.class, replicationId, settings );
        return job;
    }

    public ApiTask<ReplicationInfo> switchSourceReplicatorJob(String replicationId, SwitchReplicatorSettings settings) {
        // Same shape as the destination switch, using the source-side job.
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), mkSwitchSourceReplicatorJob(replicationId, settings)));
    }

    public SwitchSourceReplicatorJob mkSwitchSourceReplicatorJob(String replicationId, SwitchReplicatorSettings settings) {
        // Built from the replication id and switch settings and returned unstarted.
        final SwitchSourceReplicatorJob job = appCtx.getBean(SwitchSourceReplicatorJob.class, replicationId, settings);
        return job;
    }

    public ApiTask<Void> unregisterVmJob(InventoryVm unregisterReq) {
        // The InventoryVm request goes to the job as given; the task has no result.
        final UnregisterVmJob unregisterJob = appCtx.getBean(UnregisterVmJob.class, unregisterReq);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), unregisterJob));
    }

    public ApiTask<Void> unregisterVmDisksJob(InventoryVm vm) {
        // Unregisters the VM's disks; it takes the same InventoryVm type as unregisterVmJob.
        final UnregisterVmDisksJob unregisterJob = appCtx.getBean(UnregisterVmDisksJob.class, vm);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), unregisterJob));
    }

    public ApiTask<Void> deleteSeedFilesJob(String replicationId, SeedVm seedVm) {
        // Reads vcId and moId from seedVm before building the job, so a null seedVm fails here
        // with a NullPointerException. The job receives those two fields, never the SeedVm object.
        final DeleteSeedFilesJob deleteSeedFilesJob = appCtx.getBean(DeleteSeedFilesJob.class, replicationId, seedVm.vcId, seedVm.moId);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), deleteSeedFilesJob));
    }

    public ApiTask<Void> bulkUpdateIndependentDiskJob(BulkUpdateIndependentDiskRequest bulkSpec) {
        // The whole bulk request goes to a single job; the task has no result.
        final BulkUpdateIndependentDiskJob bulkUpdateIndependentDiskJob = appCtx.getBean(BulkUpdateIndependentDiskJob.class, bulkSpec);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), bulkUpdateIndependentDiskJob));
    }

    public ApiTask<ReplicationInfo> autoPauseJob(ReplicationInfo replication) {
        // Looked up by the bean name autoPauseJob and cast; the result is the ReplicationInfo.
        final AutoPauseJob pauseJob = (AutoPauseJob) appCtx.getBean("autoPauseJob", replication);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), pauseJob));
    }

    public ApiTask<Void> powerOffVmJob(InventoryVm powerOffReq) {
        // Powers off the VM described by the request; the task has no result.
        final PowerOffVmJob powerOffJob = appCtx.getBean(PowerOffVmJob.class, powerOffReq);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), powerOffJob));
    }

    public <INPUT, RESULT> ApiTask<RESULT> proxyReplicatorJob(String site, INPUT input,
                                                              Function<ReplicatorClient, ApiTask<RESULT>> replicatorCall) {
        // The lookup uses the raw ReplicatorProxyJob class, so the INPUT and RESULT type
        // parameters are unchecked at this point and only the caller's replicatorCall fixes
        // RESULT. site, input and replicatorCall go to the job in that order.
        final ReplicatorProxyJob<INPUT, RESULT> proxyJob = appCtx.getBean(ReplicatorProxyJob.class,
                site, input, replicatorCall);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), proxyJob));
    }

    public ApiTask<Void> rebalanceReplicationsJob(String site) {
        // Takes only the site string; the task has no result.
        final RebalanceReplicationsJob job = appCtx.getBean(RebalanceReplicationsJob.class, site);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ManagerHealthInfoJob mkManagerHealthInfoJob() {
        // Has no per-call arguments, so the context alone decides the instance that comes back.
        return appCtx.getBean(ManagerHealthInfoJob.class);
    }

    public ApiTask<ManagerHealthInfo> managerHealthInfoJob() {
        // Runs a health job built by mkManagerHealthInfoJob and returns its ManagerHealthInfo
        // result.
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), mkManagerHealthInfoJob()));
    }

    public ManagerHealthInfoJob.ReplicatorHealthJob mkReplicatorHealthJob(ReplicatorInfo r) {
        // Builds the nested per-replicator health job for one replicator; nothing here runs it, so
        // its caller must.
        ManagerHealthInfoJob.ReplicatorHealthJob job = appCtx.getBean(ManagerHealthInfoJob.ReplicatorHealthJob.class, r);
        return job;
    }

    public ManagerBackupJob mkBackupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
        // The password and both flags go straight to the job; this method neither checks nor keeps
        // the password.
        return appCtx.getBean(ManagerBackupJob.class, backupId, password, isScheduled, isPrivate);
    }

    public ApiTask<BackupInfo> backupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
        // Runs a backup built by mkBackupJob with the same four arguments; the result is the
        // BackupInfo.
        final ManagerBackupJob job = mkBackupJob(backupId, password, isScheduled, isPrivate);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ManagerBackupRemovalJob mkBackupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
        // keepDbRecord goes to the job unchanged next to isPrivate; neither flag is checked here.
        return appCtx.getBean(ManagerBackupRemovalJob.class, backupId, isPrivate, keepDbRecord);
    }

    public ApiTask<Void> backupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
        // Runs the removal built above; the task has no result.
        final ManagerBackupRemovalJob job = mkBackupRemovalJob(backupId, isPrivate, keepDbRecord);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }


    public FetchReplicatorBackupJob mkFetchReplicatorBackupJob(UUID backupId, String password, ReplicatorInfo replicator, File replicatorsBackupFolder, boolean isScheduled) {
        // Only builds the job. The arguments go in the order backupId, password, replicator, the
        // caller's chosen folder, then isScheduled.
        return appCtx.getBean(FetchReplicatorBackupJob.class, backupId, password, replicator, replicatorsBackupFolder, isScheduled);
    }

    public RemoveReplicatorBackupJob mkRemoveReplicatorBackupJob(UUID backupId, ReplicatorInfo replicator) {
        // Builds the job that removes one replicator's backup, identified by backupId; nothing
        // here runs it.
        return appCtx.getBean(RemoveReplicatorBackupJob.class, backupId, replicator);
    }

    public ApiTask<ScheduledBackupInfo> scheduledBackupJob(BackupScheduleSpec backupScheduleSpec) {
        final ManagerScheduledBackupJob job = appCtx.getBean(ManagerScheduledBackupJob.class, backupScheduleSpec);
        // Uses taskToApiTaskConverter rather than apiTaskConverter, unlike the other backup
        // methods above.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ApiTask<Void> fileUploadJob(FileServerSpec fileServerSpec, String filePath, JobListener<Void> jobListener) {
        // Upload mode: resourceId is null, isUpload is true and isPrivate is false.
        final FileUploadDeleteJob job = mkFileUploadDeleteJob(fileServerSpec, filePath, null, true, false);
        // Uses the four-argument execute overload so that jobListener is handed to the engine
        // together with the job; the boolean passed there is false.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), false, job, jobListener));
    }

    public ApiTask<Void> remoteFileDeleteJob(FileServerSpec fileServerSpec, String filePath) {
        // Same job class in delete mode (isUpload false). It has no listener, so it uses the
        // two-argument execute.
        final FileUploadDeleteJob job = mkFileUploadDeleteJob(fileServerSpec, filePath, null, false, false);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public FileUploadDeleteJob mkFileUploadDeleteJob(FileServerSpec fileServerSpec,
                                                     String filePath, String resourceId, boolean isUpload, boolean isPrivate) {
        // One job type covers both upload and delete, chosen by isUpload. resourceId may be null,
        // as both callers here pass it.
        return appCtx.getBean(FileUploadDeleteJob.class, fileServerSpec, filePath, resourceId, isUpload, isPrivate);
    }

    public ApiTask<Void> restoreJob(String uploadId, String password) {
        // Restores from an upload id with the given password; the task has no result.
        final RestoreJob job = appCtx.getBean(RestoreJob.class, uploadId, password);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ApiTask<ManagerPeerInfo> pairJob(UpdateSiteRequest request) {
        // Pairs with a site from the request; the result is the ManagerPeerInfo.
        PairJob job = appCtx.getBean(PairJob.class, request);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ApiTask<ManagerPeerInfo> repairJob(UUID id, UpdateSiteRequest request) {
        // Repairs the existing pairing identified by id, using the new request data.
        RepairJob job = appCtx.getBean(RepairJob.class, id, request);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ApiTask<Void> unpairJob(UUID id, boolean crossUnpair) {
        // crossUnpair goes to the job unchanged; the task has no result.
        UnpairJob job = appCtx.getBean(UnpairJob.class, id, crossUnpair);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ApiTask<ManagerPeerInfo> pairOnpremToProviderJob(ProviderSiteRequest request) {
        // Pairs with a provider site; it uses ProviderSiteRequest, not UpdateSiteRequest.
        PairProviderJob job = appCtx.getBean(PairProviderJob.class, request);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ApiTask<ManagerPeerInfo> repairOnpremToProviderJob(UUID id, ProviderSiteRequest request) {
        // Repairs the provider pairing by id, the provider-side counterpart of repairJob.
        RepairProviderJob job = appCtx.getBean(RepairProviderJob.class, id, request);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ApiTask<Void> _collectAndSendTopologyTelemetryJob() {
        final CollectAndSendTopologyTelemetryJob job = appCtx.getBean(CollectAndSendTopologyTelemetryJob.class);
        // The job is submitted inside the SystemSession block, so currentOwner() is read while
        // that session is open. Java closes the session after the task has been converted and
        // before the value is returned.
        try (SystemSession _s = new SystemSession()) {
            return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
        }
    }

    public ApiTask<Void> testNotificationConfigEmailSettingsJob(EmailTestSpec spec) {
        // Runs the email test with the given spec; the task has no result.
        NotificationConfigTestEmailJob job = appCtx.getBean(NotificationConfigTestEmailJob.class, spec);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ApiTask<RecoveryPlanInfo> testRecoveryPlanJob(
            UUID recoveryPlanId, UUID stepOnPrompt,
            UUID executionId, RecoveryPlanFailoverSettings testSettings) {
        // The job is built inline from the plan id, stepOnPrompt, executionId and test settings,
        // in that order.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), appCtx.getBean(RecoveryPlanFailoverTestJob.class,
                recoveryPlanId, stepOnPrompt, executionId, testSettings)));
    }

    public ApiTask<RecoveryPlanInfo> failoverRecoveryPlanJob(
            UUID recoveryPlanId, UUID stepOnPrompt,
            UUID executionId, RecoveryPlanFailoverSettings failoverSettings) {
        // Looked up by the bean name failoverRecoveryPlanJob and cast; the arguments follow the
        // same order as testRecoveryPlanJob.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), (RecoveryPlanFailoverJob) appCtx.getBean(
                "failoverRecoveryPlanJob", recoveryPlanId, stepOnPrompt, executionId, failoverSettings)));
    }

    public ApiTask<RecoveryPlanInfo> testCleanupRecoveryPlanJob(
            UUID recoveryPlanId) {
        // Needs only the plan id, unlike the other recovery plan jobs.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(RecoveryPlanCleanupFailoverTestJob.class,recoveryPlanId)));
    }

    public ApiTask<RecoveryPlanInfo> migrateRecoveryPlanJob(
            UUID recoveryPlanId, UUID stepOnPrompt,
            UUID executionId, RecoveryPlanFailoverSettings migrateSettings) {
        // Looked up by the bean name migrateRecoveryPlanJob and cast; the four arguments match the
        // failover variant.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                (RecoveryPlanPlannedMigrationJob) appCtx.getBean(
                        "migrateRecoveryPlanJob", recoveryPlanId, stepOnPrompt, executionId, migrateSettings)));
    }

    public ApiTask<RecoveryPlanValidationResult> recoveryPlanValidationJob(UUID recoveryPlanId, RecoveryType recoveryType) {
        // Runs the job from mkRecoveryPlanValidationJob; the result is the validation result.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), mkRecoveryPlanValidationJob(recoveryPlanId, recoveryType)));
    }

    public RecoveryPlanValidationJob mkRecoveryPlanValidationJob(UUID recoveryPlanId, RecoveryType recoveryType) {
        // Builds the validation for one plan and recovery type without running it.
        return appCtx.getBean(RecoveryPlanValidationJob.class, recoveryPlanId, recoveryType);
    }

    public <R>Job<R> wrapReplicationRecoveryJob(Job<R> recoveryJob, UUID execStepId, ReplicationInfo vmReplication) {
        // Wraps recoveryJob with execStepId and the replication, but does not run anything. The
        // raw (Job) cast returns the wrapper as Job<R> without a type check, so R is taken from
        // the caller's recoveryJob.
        return (Job) appCtx.getBean(ManagerRecoveryPlanReplicationRecoveryJobWrapper.class, recoveryJob, execStepId, vmReplication);
    }

    public H4ApiTask<BulkRecoverySettingsValidationResponse> bulkValidateRecoverySettings(
            List<ReplicationInfo> replicationInfos, Map<String, RecoverySettings> replicationToRecoverySettings) {
        // The list and the String-keyed map go to one job as given; nothing here checks that the
        // two match.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(BulkValidateRecoverySettingsJob.class, replicationInfos, replicationToRecoverySettings)));
    }

    public ApiTask<Void> managerRecoveredVmStorageProfileJob(
            ReplicationInfo replicationInfo, RecoveryStorageProfileSettings storageProfileSettings) {
        // Applies the storage profile settings to the recovered VM of one replication; the task
        // has no result.
        ManagerRecoveredVmStorageProfileJob job = appCtx.getBean(ManagerRecoveredVmStorageProfileJob.class,
                replicationInfo, storageProfileSettings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    public ReplicationRecoveryValidationJob mkReplicationRecoveryValidationJob(Set<String> replicationIds, RecoveryType recoveryType) {
        // Only builds the job. The ids arrive as a Set, so duplicates are already collapsed before
        // the job receives them.
        return appCtx.getBean(ReplicationRecoveryValidationJob.class, replicationIds, recoveryType);
    }

    public ApiTask<Void> updateShadowVmJob(ReplicationInfo replication, ShadowVmUpdate updateShadowVm) {
        // Sends the shadow VM update for one replication; the task has no result.
        final UpdateShadowVmJob updateShadowVmJob = appCtx.getBean(UpdateShadowVmJob.class, replication, updateShadowVm);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), updateShadowVmJob));
    }

    public H4ApiTask<H4dmInfo> configureH4dmJob(UUID replicatorId, ConfigureH4dmRequest request) {
        // Configures the replicator named by replicatorId with the request; the result is the
        // H4dmInfo.
        final ConfigureH4dmJob job = appCtx.getBean(ConfigureH4dmJob.class, replicatorId, request);
        return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    protected String currentOwner() {
        // Reads the principal from securityHolder each time it is called instead of caching it, so
        // each job's owner is whatever principal is current when it is submitted.
        return securityHolder.getPrincipal();
    }

}
