/*
 * Declares one factory method for each manager job, each marked as a prototype bean, so the
 * container runs the method again on every lookup and hands back a separate instance. A caller
 * gives every constructor argument through the lookup, in the same number and order as the
 * method's parameters. Each method passes those values to the job's constructor unchanged, with no
 * checks or defaults of its own. The class holds no fields, so no two jobs built here share any
 * state through it.
 */
package com.vmware.h4.manager.config;

import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.backup.FileUploadDeleteJob;
import com.vmware.h4.common.backup.RestoreJob;
import com.vmware.h4.common.model.StopSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.peer.ProviderSiteRequest;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.manager.api.inventory.InventoryVm;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.model.SupportBundleRequest;
import com.vmware.h4.manager.api.recovery.FailoverSettings;
import com.vmware.h4.manager.api.recovery.FailoverTestSettings;
import com.vmware.h4.manager.api.recovery.MigrationSettings;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ShadowVmUpdate;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.api.replication.SwitchReplicatorSettings;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSettings;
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
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The manager's jobs as prototype beans (the data mover's are in DmProtoBeans): JobFactory builds
 * each job with getBean(type or name, arguments), so every call makes a new job from the arguments
 * given, and the job's own fields are then autowired. The bean name is the method name; the jobs
 * looked up by name (a subclass shares its parent's type) keep the names JobFactory uses.
 */
@Configuration
public class ProtoBeans {

    /**
     * A lookup must pass the settings and an Optional for on-prem auth; the Optional object is
     * itself the argument, so a missing value is passed as Optional.empty(), not left out.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public StartReplicationJob startReplicationJob(StartReplicationSettings settings, Optional<String> onPremAuth) {
        // The settings and the Optional go to the constructor in the order they arrive; nothing
        // here reads or validates them.
        return new StartReplicationJob(settings, onPremAuth);
    }

    /**
     * Single-argument job built from a ReplicationInfo, the same shape as the dormant-stop, sync,
     * offline-sync-stop, reverse, cancel-move and cleanup-test factories.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public StartPostponedReplicationJob startPostponedReplicationJob(ReplicationInfo replicationInfo) {
        return new StartPostponedReplicationJob(replicationInfo);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public StopDormantReplicationJob stopDormantReplicationJob(ReplicationInfo replicationInfo) {
        return new StopDormantReplicationJob(replicationInfo);
    }

    /**
     * Four arguments, two of them flags: the Boolean values given to the lookup are unboxed into
     * these primitives, so both must be supplied, after the StopSettings and in this order.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public StopReplicationJob stopReplicationJob(ReplicationInfo replicationInfo, StopSettings stopSettings, boolean needsLocking, boolean storeDeletedReplication) {
        // needsLocking and storeDeletedReplication are forwarded by position, and both are
        // booleans, so a caller that swaps them still matches the parameters by type.
        return new StopReplicationJob(replicationInfo, stopSettings, needsLocking, storeDeletedReplication);
    }

    /**
     * Same ordering hazard as the stop job: needsLocking and trackDestination are both boolean, so
     * only their position tells them apart.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public FailoverJob failoverJob(ReplicationInfo replicationInfo, FailoverSettings failoverSettings, boolean needsLocking, boolean trackDestination) {
        return new FailoverJob(replicationInfo, failoverSettings, needsLocking, trackDestination);
    }

    /**
     * Expects FailoverTestSettings, a different type from the FailoverSettings that failoverJob
     * takes.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public FailoverTestJob failoverTestJob(ReplicationInfo replicationInfo, FailoverTestSettings settings) {
        return new FailoverTestJob(replicationInfo, settings);
    }

    /**
     * Cleanup takes only the replication; no test settings are passed in.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public CleanupFailoverTestJob cleanupFailoverTestJob(ReplicationInfo replicationInfo) {
        return new CleanupFailoverTestJob(replicationInfo);
    }

    /**
     * Migration takes its own MigrationSettings type next to the replication.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PlannedMigrationJob plannedMigrationJob(ReplicationInfo replicationInfo, MigrationSettings migrationSettings) {
        return new PlannedMigrationJob(replicationInfo, migrationSettings);
    }

    /**
     * The new RecoverySettings type comes from the replicator API package, not from the manager's
     * recovery package.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UpdateRecoverySettingsJob updateRecoverySettingsJob(ReplicationInfo replication, RecoverySettings recoverySettings) {
        return new UpdateRecoverySettingsJob(replication, recoverySettings);
    }

    /**
     * Each lookup yields a separate sync job, even for the same replication, because prototype
     * scope caches nothing.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public SyncJob syncJob(ReplicationInfo replicationInfo) {
        return new SyncJob(replicationInfo);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public StopOfflineSyncJob stopOfflineSyncJob(ReplicationInfo replicationInfo) {
        return new StopOfflineSyncJob(replicationInfo);
    }

    /** Looked up by its name "pauseResumeJob". */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PauseResumeReplicationJob pauseResumeJob(boolean isPause, ReplicationInfo replicationInfo) {
        // Argument order is the flag and then the replication, the reverse of the other
        // replication jobs, which put their extra values after the ReplicationInfo.
        return new PauseResumeReplicationJob(isPause, replicationInfo);
    }

    /** Looked up by its name "autoPauseJob". */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public AutoPauseJob autoPauseJob(ReplicationInfo replicationInfo) {
        // One-argument job that takes a replication and no flag, unlike pauseResumeJob.
        return new AutoPauseJob(replicationInfo);
    }

    /**
     * The instance id is a plain String forwarded with the replication; prune and archive share
     * this exact signature, so the bean name or type that is asked for decides which job is built.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PruneInstanceJob pruneInstanceJob(ReplicationInfo replication, String instanceId) {
        return new PruneInstanceJob(replication, instanceId);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ArchiveInstanceJob archiveInstanceJob(ReplicationInfo replication, String instanceId) {
        return new ArchiveInstanceJob(replication, instanceId);
    }

    /** Looked up by its name "exportInstanceJob". */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ExportInstanceJob exportInstanceJob(ReplicationInfo replicationInfo, ExportInstanceSettings settings) {
        // Export takes an ExportInstanceSettings object where prune and archive take a bare
        // instance id String.
        return new ExportInstanceJob(replicationInfo, settings);
    }

    /**
     * The bean is named supportBundleJob while the class is ManagerSupportBundleJob, so a lookup
     * by name must use the method name; a lookup by type is unaffected.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ManagerSupportBundleJob supportBundleJob(UUID bundleId, String owner, SupportBundleRequest supportBundleRequest) {
        // The bundle id, owner and request are forwarded in that order.
        return new ManagerSupportBundleJob(bundleId, owner, supportBundleRequest);
    }

    /**
     * Removal needs only the bundle's UUID.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ManagerSupportBundleRemovalJob supportBundleRemovalJob(UUID bundleId) {
        return new ManagerSupportBundleRemovalJob(bundleId);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReconfigureJob reconfigureJob(ReplicationInfo replicationInfo, ReconfigureSettings settings) {
        return new ReconfigureJob(replicationInfo, settings);
    }

    /**
     * The third argument is a boolean that follows the disk settings; like every primitive flag
     * here, it must be passed explicitly.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReconfigureDisksJob reconfigureDisksJob(ReplicationInfo replication, DiskSettings diskSettings, boolean shouldPause) {
        return new ReconfigureDisksJob(replication, diskSettings, shouldPause);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReverseJob reverseJob(ReplicationInfo replicationInfo) {
        return new ReverseJob(replicationInfo);
    }

    /**
     * The maintenance-mode jobs take a replicator UUID, while the replication jobs take a
     * ReplicationInfo or a String id.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public EnterMaintenanceModeJob enterMaintenanceModeJob(UUID replicatorId) {
        return new EnterMaintenanceModeJob(replicatorId);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ExitMaintenanceModeJob exitMaintenanceModeJob(UUID replicatorId) {
        return new ExitMaintenanceModeJob(replicatorId);
    }

    /**
     * The move target is a ReplicationPlacement from the replicator API, passed through as given.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public MoveReplicaJob moveReplicaJob(ReplicationInfo replication, ReplicationPlacement moveSettings) {
        return new MoveReplicaJob(replication, moveSettings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public CancelMoveReplicaJob cancelMoveReplicaJob(ReplicationInfo replication) {
        return new CancelMoveReplicaJob(replication);
    }

    /**
     * The list reference is handed to the constructor as received; any copying is up to the job.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public VmInfoSyncJob vmInfoSyncJob(List<VmConfigInfo> vmConfigs) {
        return new VmInfoSyncJob(vmConfigs);
    }

    /**
     * The destination and source switch jobs have the same parameters, a String replication id and
     * SwitchReplicatorSettings, so the bean requested decides which switch runs.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public SwitchDestinationReplicatorJob switchDestinationReplicatorJob(String replicationId, SwitchReplicatorSettings settings) {
        return new SwitchDestinationReplicatorJob(replicationId, settings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public SwitchSourceReplicatorJob switchSourceReplicatorJob(String replicationId, SwitchReplicatorSettings settings) {
        return new SwitchSourceReplicatorJob(replicationId, settings);
    }

    /**
     * The unregister and power-off jobs take an InventoryVm instead of a replication.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UnregisterVmJob unregisterVmJob(InventoryVm request) {
        return new UnregisterVmJob(request);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UnregisterVmDisksJob unregisterVmDisksJob(InventoryVm vm) {
        return new UnregisterVmDisksJob(vm);
    }

    /**
     * Three Strings in the order replicationId, vcId, vmId; since all three share a type, only
     * their position tells them apart.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public DeleteSeedFilesJob deleteSeedFilesJob(String replicationId, String vcId, String vmId) {
        return new DeleteSeedFilesJob(replicationId, vcId, vmId);
    }

    /**
     * The bulk request comes from the replicator API and is passed on whole.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public BulkUpdateIndependentDiskJob bulkUpdateIndependentDiskJob(BulkUpdateIndependentDiskRequest request) {
        return new BulkUpdateIndependentDiskJob(request);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PowerOffVmJob powerOffVmJob(InventoryVm vm) {
        return new PowerOffVmJob(vm);
    }

    /**
     * At run time INPUT erases to Object and the function to a raw Function, so any input value
     * and any Function fit these parameters; the type arguments exist only in the caller's
     * declared type.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public <INPUT, RESULT> ReplicatorProxyJob<INPUT, RESULT> replicatorProxyJob(String site, INPUT input, Function<ReplicatorClient, ApiTask<RESULT>> replicatorCall) {
        // replicatorCall maps a ReplicatorClient to an ApiTask of RESULT; it is stored with the
        // site and the input for the job to use.
        return new ReplicatorProxyJob<>(site, input, replicatorCall);
    }

    /**
     * Rebalancing takes only a site String.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RebalanceReplicationsJob rebalanceReplicationsJob(String site) {
        return new RebalanceReplicationsJob(site);
    }

    /**
     * Takes no arguments, yet each lookup still builds a new instance, so two runs never share one
     * job object.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ManagerHealthInfoJob managerHealthInfoJob() {
        return new ManagerHealthInfoJob();
    }

    /**
     * The nested replicator health job gets its own bean name, replicatorHealthJob, and takes one
     * ReplicatorInfo.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ManagerHealthInfoJob.ReplicatorHealthJob replicatorHealthJob(ReplicatorInfo r) {
        return new ManagerHealthInfoJob.ReplicatorHealthJob(r);
    }

    /**
     * The password arrives as a String argument and goes straight to the job; the two flags follow
     * it in the order isScheduled, isPrivate.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ManagerBackupJob backupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
        return new ManagerBackupJob(backupId, password, isScheduled, isPrivate);
    }

    /**
     * isPrivate and keepDbRecord are both booleans after the backup UUID, so their order must
     * match.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ManagerBackupRemovalJob backupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
        return new ManagerBackupRemovalJob(backupId, isPrivate, keepDbRecord);
    }

    /**
     * Five arguments: the replicator's backups land under the File folder given, and the trailing
     * boolean is isScheduled.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public FetchReplicatorBackupJob fetchReplicatorBackupJob(UUID backupId, String password, ReplicatorInfo replicator, File replicatorsBackupFolder, boolean isScheduled) {
        return new FetchReplicatorBackupJob(backupId, password, replicator, replicatorsBackupFolder, isScheduled);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RemoveReplicatorBackupJob removeReplicatorBackupJob(UUID backupId, ReplicatorInfo replicator) {
        return new RemoveReplicatorBackupJob(backupId, replicator);
    }

    /**
     * The scheduled backup job is built from its BackupScheduleSpec alone.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ManagerScheduledBackupJob scheduledBackupJob(BackupScheduleSpec spec) {
        return new ManagerScheduledBackupJob(spec);
    }

    /**
     * Upload and delete share one job type; after the file path and resource id Strings come the
     * booleans isUpload and isPrivate, so all four of these are positional pairs of one type.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public FileUploadDeleteJob fileUploadDeleteJob(FileServerSpec fileServerSpec, String filePath, String resourceId, boolean isUpload, boolean isPrivate) {
        return new FileUploadDeleteJob(fileServerSpec, filePath, resourceId, isUpload, isPrivate);
    }

    /**
     * Restore takes the upload id and the password, both Strings, in that order.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RestoreJob restoreJob(String uploadId, String password) {
        return new RestoreJob(uploadId, password);
    }

    /**
     * Pair and repair share UpdateSiteRequest; repairJob also takes a UUID first.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PairJob pairJob(UpdateSiteRequest peerRequest) {
        return new PairJob(peerRequest);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RepairJob repairJob(UUID id, UpdateSiteRequest request) {
        return new RepairJob(id, request);
    }

    /**
     * crossUnpair is passed after the UUID.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UnpairJob unpairJob(UUID id, boolean crossUnpair) {
        return new UnpairJob(id, crossUnpair);
    }

    /**
     * Provider pairing uses ProviderSiteRequest in place of UpdateSiteRequest.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PairProviderJob pairProviderJob(ProviderSiteRequest peerRequest) {
        return new PairProviderJob(peerRequest);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RepairProviderJob repairProviderJob(UUID id, ProviderSiteRequest peerRequest) {
        return new RepairProviderJob(id, peerRequest);
    }

    /**
     * Takes no arguments; each lookup builds a fresh instance.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public CollectAndSendTopologyTelemetryJob collectAndSendTopologyTelemetryJob() {
        return new CollectAndSendTopologyTelemetryJob();
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public NotificationConfigTestEmailJob notificationConfigTestEmailJob(EmailTestSpec testSpec) {
        return new NotificationConfigTestEmailJob(testSpec);
    }

    /**
     * The three recovery-plan jobs for test, failover and migration take the same list: plan id,
     * stepOnPrompt and execution id, all UUIDs and told apart only by position, followed by
     * RecoveryPlanFailoverSettings.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RecoveryPlanFailoverTestJob recoveryPlanFailoverTestJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId, RecoveryPlanFailoverSettings testSettings) {
        return new RecoveryPlanFailoverTestJob(recoveryPlanId, stepOnPrompt, executionId, testSettings);
    }

    /** Looked up by its name "failoverRecoveryPlanJob". */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RecoveryPlanFailoverJob failoverRecoveryPlanJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId, RecoveryPlanFailoverSettings failoverSettings) {
        // The bean name failoverRecoveryPlanJob reverses the word order of the class name.
        return new RecoveryPlanFailoverJob(recoveryPlanId, stepOnPrompt, executionId, failoverSettings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RecoveryPlanCleanupFailoverTestJob recoveryPlanCleanupFailoverTestJob(UUID recoveryPlanId) {
        return new RecoveryPlanCleanupFailoverTestJob(recoveryPlanId);
    }

    /** Looked up by its name "migrateRecoveryPlanJob". */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RecoveryPlanPlannedMigrationJob migrateRecoveryPlanJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId, RecoveryPlanFailoverSettings migrateSettings) {
        // Migration reuses RecoveryPlanFailoverSettings as its settings type.
        return new RecoveryPlanPlannedMigrationJob(recoveryPlanId, stepOnPrompt, executionId, migrateSettings);
    }

    /**
     * Validation pairs the plan id with a RecoveryType.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RecoveryPlanValidationJob recoveryPlanValidationJob(UUID recoveryPlanId, RecoveryType recoveryType) {
        return new RecoveryPlanValidationJob(recoveryPlanId, recoveryType);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public <T> ManagerRecoveryPlanReplicationRecoveryJobWrapper<T> recoveryPlanReplicationRecoveryJobWrapper(Job<T> job, UUID execStepId, ReplicationInfo replication) {
        // The wrapped job is passed in already built, with the execution step id and the
        // replication; T follows the wrapped Job's type argument and is erased at run time, as in
        // the proxy job.
        return new ManagerRecoveryPlanReplicationRecoveryJobWrapper<>(job, execStepId, replication);
    }

    /**
     * Takes the replications and a String-keyed map of RecoverySettings; the factory does not
     * match the map's keys against the list.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public BulkValidateRecoverySettingsJob bulkValidateRecoverySettingsJob(List<ReplicationInfo> replicationInfos, Map<String, RecoverySettings> replicationToRecoverySettings) {
        return new BulkValidateRecoverySettingsJob(replicationInfos, replicationToRecoverySettings);
    }

    /**
     * The bean name recoveredVmStorageProfileJob drops the Manager prefix of the class name.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ManagerRecoveredVmStorageProfileJob recoveredVmStorageProfileJob(ReplicationInfo replicationInfo, RecoveryStorageProfileSettings storageProfileSettings) {
        return new ManagerRecoveredVmStorageProfileJob(replicationInfo, storageProfileSettings);
    }

    /**
     * The ids arrive as a Set, so duplicates are already collapsed before the job sees them.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicationRecoveryValidationJob replicationRecoveryValidationJob(Set<String> replicationIds, RecoveryType recoveryType) {
        return new ReplicationRecoveryValidationJob(replicationIds, recoveryType);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UpdateShadowVmJob updateShadowVmJob(ReplicationInfo replication, ShadowVmUpdate updateShadowVm) {
        return new UpdateShadowVmJob(replication, updateShadowVm);
    }

    /**
     * Takes the replicator's UUID and a ConfigureH4dmRequest from the replicator API.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ConfigureH4dmJob configureH4dmJob(UUID replicatorId, ConfigureH4dmRequest request) {
        return new ConfigureH4dmJob(replicatorId, request);
    }
}
