/*
 * Builds jobs for VM, VC and vApp replication, recovery plans, peer pairing, backups, support
 * bundles, telemetry, L2 VPN sessions and cold migrations, and optionally submits them. Each job
 * comes from the Spring application context, with the call's values passed as explicit constructor
 * arguments. Methods named mk... only build the job, so a caller can compose it, wrap it or run it
 * later. The other public methods build the same job, pass it to the job engine under the
 * principal from currentOwner(), and convert the engine's task into the API task type returned to
 * callers. Nothing is stored between calls except the injected collaborators and the seed-disk
 * flag read from configuration.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.SupportBundleRequest;
import com.vmware.h4.cloud.api.model.configuration.ColdMigrationsConfig;
import com.vmware.h4.cloud.api.model.configuration.ConfigureColdMigrationsRequest;
import com.vmware.h4.cloud.api.model.peer.VappSettingsRequest;
import com.vmware.h4.cloud.api.model.peer.VappSettingsResponse;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.BulkApplyStorageProfileResult;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VappStorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VcFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VcFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VcPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionCreateSpec;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionUpdateSpec;
import com.vmware.h4.cloud.converters.TaskToC4ApiTaskConverter;
import com.vmware.h4.cloud.h4dm.job.DmVcPlannedMigrationJob;
import com.vmware.h4.cloud.h4dm.job.DmVcReplicationJob;
import com.vmware.h4.cloud.h4dm.job.DmVcStopJob;
import com.vmware.h4.cloud.h4dm.job.DmVmPlannedMigrationJob;
import com.vmware.h4.cloud.h4dm.job.DmVmReplicationJob;
import com.vmware.h4.cloud.h4dm.job.DmVmStopJob;
import com.vmware.h4.cloud.job.CloudBackupJob;
import com.vmware.h4.cloud.job.CloudBackupRemovalJob;
import com.vmware.h4.cloud.job.CloudHealthInfoJob;
import com.vmware.h4.cloud.job.CloudScheduledBackupJob;
import com.vmware.h4.cloud.job.CloudSupportBundleJob;
import com.vmware.h4.cloud.job.CloudSupportBundleRemovalJob;
import com.vmware.h4.cloud.job.CollectAndSendL2VpnTelemetryJob;
import com.vmware.h4.cloud.job.CollectAndSendRawTelemetryDataJob;
import com.vmware.h4.cloud.job.CollectAndSendTopologyTelemetryJob;
import com.vmware.h4.cloud.job.FetchManagerBackupJob;
import com.vmware.h4.cloud.job.L2VpnCreateSessionJob;
import com.vmware.h4.cloud.job.L2VpnDeleteSessionJob;
import com.vmware.h4.cloud.job.L2VpnUpdateSessionJob;
import com.vmware.h4.cloud.job.MigrateColdMigrationJob;
import com.vmware.h4.cloud.job.NotificationConfigTestEmailJob;
import com.vmware.h4.cloud.job.PolicySyncJob;
import com.vmware.h4.cloud.job.PruneInstanceJob;
import com.vmware.h4.cloud.job.ReconfigureColdMigrationsFeatureJob;
import com.vmware.h4.cloud.job.RecoveredVappStorageProfileJob;
import com.vmware.h4.cloud.job.RecoveredVmStorageProfileJob;
import com.vmware.h4.cloud.job.RecoveryPlanCleanupFailoverTestJob;
import com.vmware.h4.cloud.job.RecoveryPlanFailoverJob;
import com.vmware.h4.cloud.job.RecoveryPlanFailoverTestJob;
import com.vmware.h4.cloud.job.RecoveryPlanPlannedMigrationJob;
import com.vmware.h4.cloud.job.RecoveryPlanValidationJob;
import com.vmware.h4.cloud.job.RemoveManagerBackupJob;
import com.vmware.h4.cloud.job.ReplicationRecoveryValidationJob;
import com.vmware.h4.cloud.job.RouteStatusJob;
import com.vmware.h4.cloud.job.StartColdMigrationJob;
import com.vmware.h4.cloud.job.StopColdMigrationJob;
import com.vmware.h4.cloud.job.VappCleanupFailoverTestJob;
import com.vmware.h4.cloud.job.VappConfigureRtVappJob;
import com.vmware.h4.cloud.job.VappFailoverJob;
import com.vmware.h4.cloud.job.VappFailoverTestJob;
import com.vmware.h4.cloud.job.VappPauseResumeJob;
import com.vmware.h4.cloud.job.VappPlannedMigrationJob;
import com.vmware.h4.cloud.job.VappReconfigureDisksJob;
import com.vmware.h4.cloud.job.VappReconfigureJob;
import com.vmware.h4.cloud.job.VappReconfigureSlaProfileJob;
import com.vmware.h4.cloud.job.VappReplicationJob;
import com.vmware.h4.cloud.job.VappReverseJob;
import com.vmware.h4.cloud.job.VappSettingsRefreshJob;
import com.vmware.h4.cloud.job.VappStopJob;
import com.vmware.h4.cloud.job.VappStorageProfileJob;
import com.vmware.h4.cloud.job.VappSyncJob;
import com.vmware.h4.cloud.job.VappTemplateOverwriteHandlingJob;
import com.vmware.h4.cloud.job.VappUpdateNetworkSettingsJob;
import com.vmware.h4.cloud.job.VcDestinationReverseJob;
import com.vmware.h4.cloud.job.VcReconfigureJob;
import com.vmware.h4.cloud.job.VcSourceReverseJob;
import com.vmware.h4.cloud.job.VmBulkStorageProfileJob;
import com.vmware.h4.cloud.job.VmBulkSyncPlacementJob;
import com.vmware.h4.cloud.job.VmBulkUpdateRtVmHwJob;
import com.vmware.h4.cloud.job.VmCleanupFailoverTestJob;
import com.vmware.h4.cloud.job.VmConfigureRtVmJob;
import com.vmware.h4.cloud.job.VmFailoverJob;
import com.vmware.h4.cloud.job.VmFailoverTestJob;
import com.vmware.h4.cloud.job.VmPauseResumeJob;
import com.vmware.h4.cloud.job.VmPlannedMigrationJob;
import com.vmware.h4.cloud.job.VmReconfigureDisksJob;
import com.vmware.h4.cloud.job.VmReconfigureJob;
import com.vmware.h4.cloud.job.VmReconfigureSlaProfileJob;
import com.vmware.h4.cloud.job.VmReplicationJob;
import com.vmware.h4.cloud.job.VmReverseJob;
import com.vmware.h4.cloud.job.VmStopJob;
import com.vmware.h4.cloud.job.VmStorageProfileJob;
import com.vmware.h4.cloud.job.VmSyncJob;
import com.vmware.h4.cloud.job.VmSyncPlacementJob;
import com.vmware.h4.cloud.job.VmUpdateNetworkSettingsJob;
import com.vmware.h4.cloud.job.VmUpdateRtVmHwJob;
import com.vmware.h4.cloud.job.vc.VcCleanupFailoverTestJob;
import com.vmware.h4.cloud.job.vc.VcFailoverJob;
import com.vmware.h4.cloud.job.vc.VcFailoverTestJob;
import com.vmware.h4.cloud.job.vc.VcPlannedMigrationJob;
import com.vmware.h4.cloud.job.vc.VcReplicationJob;
import com.vmware.h4.cloud.job.vc.VcStopJob;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.PeerVappSettingsRefreshSpec;
import com.vmware.h4.cloud.model.VmGCStatus;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.api.PeerCookie;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.peer.job.BulkCredentialsVerificationJob;
import com.vmware.h4.cloud.peer.job.PairJob;
import com.vmware.h4.cloud.peer.job.RepairJob;
import com.vmware.h4.cloud.peer.job.SourceVmDetailsJob;
import com.vmware.h4.cloud.peer.job.TagVappJob;
import com.vmware.h4.cloud.peer.job.TagVmJob;
import com.vmware.h4.cloud.peer.job.UndeployVappJob;
import com.vmware.h4.cloud.peer.job.UndeployVmJob;
import com.vmware.h4.cloud.peer.job.UnpairJob;
import com.vmware.h4.cloud.peer.job.VappSettingsJob;
import com.vmware.h4.cloud.peer.job.WaitVmGuestCustomizationJob;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.backup.FileUploadDeleteJob;
import com.vmware.h4.common.backup.RestoreJob;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.validation.RecoveryPlanValidationResult;
import com.vmware.h4.common.peer.NewSiteRequest;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.recoveryplan.job.RecoveryPlanReplicationRecoveryJobWrapper;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4dm.client.ColdMigration;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Single entry point to jobs factory for all kinds of jobs.
 *
 */
@Component
public class JobFactory {

    /**
     * Source of every job instance. getBean with extra arguments uses them as explicit constructor
     * or factory-method arguments. Spring applies those arguments only when this call creates the
     * bean, so a job definition must be created per lookup for the values to reach the job. An
     * argument list that matches no constructor makes Spring throw a BeansException, as does a
     * bean name or type it cannot resolve.
     */
    @Autowired
    protected ApplicationContext appCtx;

    /**
     * Receives every submitted job. The two-argument execute takes the owner principal and the job
     * and returns the engine's task. The submitting methods hand that task straight to the
     * converter without inspecting it.
     */
    @Autowired
    protected JobEngine jobEngine;

    /**
     * Converts the engine task into the caller-facing C4ApiTask or ApiTask. The result type
     * parameter follows the job's result: for example, stopping a VM replication yields
     * C4ApiTask<Void>, while a failover yields C4ApiTask<SingleVmReplicationInfo>.
     */
    @Autowired
    protected TaskToC4ApiTaskConverter taskToApiTaskConverter;

    /**
     * Read only through currentOwner(), at submission time rather than when a job is built. A job
     * built with mk... and submitted later by another component therefore does not carry this
     * principal.
     */
    @Autowired
    protected SecurityHolder securityHolder;

    /**
     * Reads the remove.seed.disks property and defaults to false when it is absent. This class
     * forwards the value to the VM stop job and to both VC stop paths, so seed-disk removal is a
     * deployment setting there. The three-argument mkStopVcReplicationJob has its own parameter of
     * the same name, which hides this field inside that method.
     */
    @Value("${remove.seed.disks:false}")
    protected boolean removeSeedDisks;

    /**
     * Builds the job with the boolean-flag form of mkVmReplicationJob and submits it. isReversed
     * and onPremAuth are passed through unchanged, so an empty Optional stays empty rather than
     * being replaced with a default.
     */
    public C4ApiTask<SingleVmReplicationInfo> startVmReplicationJob(CloudReplicationSettings settings,
                                                                    boolean isReversed, Optional<String> onPremAuth) {
        VmReplicationJob job = mkVmReplicationJob(settings, isReversed, onPremAuth);
        // currentOwner() is evaluated here, after the bean is created. If the job's constructor
        // throws, nothing is submitted and the exception reaches the caller.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Looks the job up by the bean name startVmReplication and casts the result. If that name is
     * bound to another type, the cast throws ClassCastException. The overload below uses the same
     * name, so Spring chooses the constructor from the runtime argument types: a Boolean second
     * argument here, a String there.
     */
    public VmReplicationJob mkVmReplicationJob(CloudReplicationSettings settings,
                                               boolean isReversed, Optional<String> onPremAuth) {
        return (VmReplicationJob) appCtx.getBean("startVmReplication", settings, isReversed, onPremAuth);
    }

    /**
     * Takes a vapp replication id in place of the isReversed flag, so a different job constructor
     * is chosen under the same bean name. It only builds the job, leaving submission to the
     * caller.
     */
    public VmReplicationJob mkVmReplicationJob(CloudReplicationSettings settings,
                                               String vappReplicationId,
                                               Optional<String> onPremAuth) {
        return (VmReplicationJob) appCtx.getBean("startVmReplication", settings, vappReplicationId, onPremAuth);
    }

    /**
     * Name-based lookup of vmFailoverJob, followed by a cast. failoverVmReplicationJob submits the
     * result; other callers can run or wrap the job themselves.
     */
    public VmFailoverJob mkVmFailoverJob(String replicationId, VmFailoverSettings vmFailoverSettings) {
        return (VmFailoverJob) appCtx.getBean("vmFailoverJob", replicationId, vmFailoverSettings);
    }

    /**
     * Type-based lookup, so no cast is needed. Spring throws if no bean of this type can be
     * created from the id and settings.
     */
    public VmFailoverTestJob mkVmFailoverTestJob(String replicationId, VmFailoverTestSettings vmFailoverTestSettings) {
        return appCtx.getBean(VmFailoverTestJob.class, replicationId, vmFailoverTestSettings);
    }

    /**
     * Builds the cleanup job by the bean name vmCleanupFailoverTestJob, with only the replication
     * id. That selects the job's one-argument constructor.
     */
    public VmCleanupFailoverTestJob mkVmCleanupFailoverTestJob(String replicationId) {
        return (VmCleanupFailoverTestJob) appCtx.getBean("vmCleanupFailoverTestJob", replicationId);
    }

    /**
     * Same job type as mkVmCleanupFailoverTestJob, plus a trailing true, so a two-argument
     * constructor is chosen. failoverTestCleanupVmReplicationJob uses the one-argument form, not
     * this one.
     */
    public VmCleanupFailoverTestJob mkPrivateVmCleanupFailoverTestJob(String replicationId) {
        return appCtx.getBean(VmCleanupFailoverTestJob.class, replicationId, true);
    }

    /**
     * VC counterpart of the VM cleanup builder, using a type lookup with only the replication id.
     */
    public VcCleanupFailoverTestJob mkVcCleanupFailoverTestJob(String replicationId) {
        return appCtx.getBean(VcCleanupFailoverTestJob.class, replicationId);
    }

    /**
     * Adds the same trailing true as the VM private variant, so the VC cleanup job is constructed
     * with two arguments.
     */
    public VcCleanupFailoverTestJob mkPrivateVcCleanupFailoverTestJob(String replicationId) {
        return appCtx.getBean(VcCleanupFailoverTestJob.class, replicationId, true);
    }

    /**
     * Builds through mkVmFailoverJob and submits. The returned task's result is
     * SingleVmReplicationInfo.
     */
    public C4ApiTask<SingleVmReplicationInfo> failoverVmReplicationJob(String replicationId,
                                                                       VmFailoverSettings vmFailoverSettings) {
        VmFailoverJob job = mkVmFailoverJob(replicationId, vmFailoverSettings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Cast after a name lookup of vcFailoverJob. A bean of another type under that name fails at
     * this cast, not at submission.
     */
    public VcFailoverJob mkVcFailoverJob(String replicationId,
                                         VcFailoverSettings vcFailoverSettings) {
        return (VcFailoverJob) appCtx.getBean("vcFailoverJob", replicationId, vcFailoverSettings);
    }

    /**
     * Building and submitting happen in one expression. The job is created before currentOwner()
     * is read, because Java evaluates the arguments to execute from left to right.
     */
    public C4ApiTask<SingleVmReplicationInfo> failoverVcReplicationJob(String replicationId,
                                                                       VcFailoverSettings vcFailoverSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkVcFailoverJob(replicationId, vcFailoverSettings)));
    }

    /**
     * Two-argument planned-migration build. It leaves the automatic-trigger setting to the job's
     * two-argument constructor, and vmPlannedMigrationJob uses this form.
     */
    public VmPlannedMigrationJob mkVmPlannedMigrationJob(String replicationId,
                                                         VmPlannedMigrationSettings vmMigrationSettings) {
        return (VmPlannedMigrationJob) appCtx.getBean("vmPlannedMigrationJob", replicationId, vmMigrationSettings);
    }

    /**
     * Same bean name as the two-argument form, with isAutomaticallyTriggered added as a third
     * constructor argument. Argument order must match the job's constructor, because Spring
     * resolves it by position and type.
     */
    public VmPlannedMigrationJob mkVmPlannedMigrationJob(String replicationId,
                                                         VmPlannedMigrationSettings vmMigrationSettings,
                                                         boolean isAutomaticallyTriggered) {
        return (VmPlannedMigrationJob) appCtx.getBean("vmPlannedMigrationJob", replicationId,
                vmMigrationSettings, isAutomaticallyTriggered);
    }

    /**
     * Submits a user-requested planned migration through the two-argument builder, so no
     * automatic-trigger flag is passed.
     */
    public C4ApiTask<SingleVmReplicationInfo> vmPlannedMigrationJob(String replicationId,
                                                                    VmPlannedMigrationSettings vmMigrationSettings) {
        VmPlannedMigrationJob job = mkVmPlannedMigrationJob(replicationId, vmMigrationSettings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Name lookup of vcPlannedMigrationJob, then a cast. Mirrors the two-argument VM
     * planned-migration builder.
     */
    public VcPlannedMigrationJob mkVcPlannedMigrationJob(String replicationId,
                                                         VcPlannedMigrationSettings vcMigrationSettings) {
        return (VcPlannedMigrationJob) appCtx.getBean("vcPlannedMigrationJob", replicationId, vcMigrationSettings);
    }

    /**
     * Builds through mkVcPlannedMigrationJob inside the execute call and returns the converted
     * task.
     */
    public C4ApiTask<SingleVmReplicationInfo> vcPlannedMigrationJob(String replicationId,
                                                                    VcPlannedMigrationSettings vcMigrationSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkVcPlannedMigrationJob(replicationId, vcMigrationSettings)));
    }

    /**
     * vmJobConverter is a function from one VM-level job to another VM-level job, handed to the
     * vApp job's constructor. The public submitters in this class pass null, so how null is
     * handled is decided inside VappPlannedMigrationJob.
     */
    public VappPlannedMigrationJob mkVappPlannedMigrationJob(String replicationId,
                                                             VappReplicationPlannedMigrationSettings migrationSettings,
                                                             Function<Job<SingleVmReplicationInfo>,
                                                                     Job<SingleVmReplicationInfo>> vmJobConverter) {
        return appCtx.getBean(VappPlannedMigrationJob.class, replicationId,
                migrationSettings, vmJobConverter);
    }

    /**
     * Same job type, with isAutomaticallyTriggered placed second, before the settings. Spring
     * matches constructor arguments by order and type, so this order has to follow the job's
     * constructor.
     */
    public VappPlannedMigrationJob mkVappPlannedMigrationJob(String replicationId,
                                                             boolean isAutomaticallyTriggered,
                                                             VappReplicationPlannedMigrationSettings migrationSettings,
                                                             Function<Job<SingleVmReplicationInfo>,
                                                                     Job<SingleVmReplicationInfo>> vmJobConverter) {
        return appCtx.getBean(VappPlannedMigrationJob.class, replicationId,
                isAutomaticallyTriggered, migrationSettings, vmJobConverter);
    }

    /**
     * Submits a vApp planned migration with a null vmJobConverter and no automatic-trigger
     * argument.
     */
    public C4ApiTask<VappReplicationInfo> vappPlannedMigrationJob(String replicationId,
                                                                  VappReplicationPlannedMigrationSettings migrationSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkVappPlannedMigrationJob(replicationId, migrationSettings, null)));
    }

    /**
     * Submits a vApp failover test built through mkVappFailoverTestJob, again with a null
     * vmJobConverter.
     */
    public C4ApiTask<VappReplicationInfo> vappFailoverTestJob(String replicationId,
                                                              VappReplicationFailoverTestSettings failoverTestSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkVappFailoverTestJob(replicationId, failoverTestSettings, null)));
    }

    /**
     * Type-based build of the vApp failover job. The converter argument is forwarded as given,
     * including null.
     */
    public VappFailoverJob mkVappFailoverJob(String replicationId,
                                             VappReplicationFailoverSettings failoverSettings,
                                             Function<Job<SingleVmReplicationInfo>,
                                                     Job<SingleVmReplicationInfo>> vmJobConverter) {
        return appCtx.getBean(VappFailoverJob.class, replicationId, failoverSettings, vmJobConverter);
    }

    /**
     * Builds the vApp failover test job with the replication id, settings and converter, in that
     * constructor order.
     */
    public VappFailoverTestJob mkVappFailoverTestJob(String replicationId,
                                                     VappReplicationFailoverTestSettings failoverTestSettings,
                                                     Function<Job<SingleVmReplicationInfo>,
                                                             Job<SingleVmReplicationInfo>> vmJobConverter) {
        return appCtx.getBean(VappFailoverTestJob.class, replicationId,
                failoverTestSettings, vmJobConverter);
    }

    /**
     * Cleanup needs no settings, only the replication id and the converter.
     */
    public VappCleanupFailoverTestJob mkVappCleanupFailoverTestJob(String replicationId,
                                                                   Function<Job<SingleVmReplicationInfo>,
                                                                           Job<SingleVmReplicationInfo>> vmJobConverter) {
        return appCtx.getBean(VappCleanupFailoverTestJob.class, replicationId,
                vmJobConverter);
    }
    /**
     * Passes a null converter and submits. The task reports VappReplicationInfo rather than per-VM
     * info.
     */
    public C4ApiTask<VappReplicationInfo> vappCleanupFailoverTestJob(String replicationId) {
        VappCleanupFailoverTestJob job = mkVappCleanupFailoverTestJob(replicationId, null);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }
    /**
     * Builds through mkVmFailoverTestJob and submits under the current principal.
     */
    public C4ApiTask<SingleVmReplicationInfo> failoverTestVmReplicationJob(String replicationId,
                                                                           VmFailoverTestSettings vmFailoverTestSettings) {
        VmFailoverTestJob job = mkVmFailoverTestJob(replicationId, vmFailoverTestSettings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Type lookup with the VC failover test settings.
     */
    public VcFailoverTestJob mkVcFailoverTestJob(String replicationId,
                                                 VcFailoverTestSettings vcFailoverTestSettings) {
        return appCtx.getBean(VcFailoverTestJob.class, replicationId, vcFailoverTestSettings);
    }
    /**
     * Constructs the job inline with the same bean type and arguments as mkVcFailoverTestJob, so a
     * change to that builder does not reach this path unless it is repeated here.
     */
    public C4ApiTask<SingleVmReplicationInfo> failoverTestVcReplicationJob(String replicationId,
                                                                           VcFailoverTestSettings vcFailoverTestSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(VcFailoverTestJob.class, replicationId, vcFailoverTestSettings)));
    }

    /**
     * Uses the one-argument cleanup builder, not the private variant with the trailing true.
     */
    public C4ApiTask<SingleVmReplicationInfo> failoverTestCleanupVmReplicationJob(String replicationId) {
        VmCleanupFailoverTestJob job = mkVmCleanupFailoverTestJob(replicationId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }
    /**
     * Inline build equivalent to mkVcCleanupFailoverTestJob. Like the VM path, it uses the
     * one-argument constructor.
     */
    public C4ApiTask<SingleVmReplicationInfo> failoverTestCleanupVcReplicationJob(String replicationId) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(VcCleanupFailoverTestJob.class, replicationId)));
    }

    /**
     * Pause and resume share one job type; true selects pause here.
     */
    public C4ApiTask<SingleVmReplicationInfo> pauseVmReplicationJob(String replicationId) {
        VmPauseResumeJob job = mkPauseResumeVmReplicationJob(replicationId, true);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Same job as pause, with false, so the job performs the resume.
     */
    public C4ApiTask<SingleVmReplicationInfo> resumeVmReplicationJob(String replicationId) {
        VmPauseResumeJob job = mkPauseResumeVmReplicationJob(replicationId, false);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Both pause and resume go through this builder. The boolean is the second constructor
     * argument.
     */
    public VmPauseResumeJob mkPauseResumeVmReplicationJob(String vmReplicationId, boolean isPause) {
        return appCtx.getBean(VmPauseResumeJob.class, vmReplicationId, isPause);
    }

    /**
     * A user-requested stop: isAutoCleanup is false, which mkStopVmReplicationJob turns into true
     * for the job's third argument.
     */
    public C4ApiTask<Void> stopVmReplicationJob(String replicationId) {
        VmStopJob job = mkStopVmReplicationJob(replicationId, false);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * An automatic cleanup stop: isAutoCleanup is true, so the job receives false as its third
     * argument.
     */
    public C4ApiTask<Void> autoStopVmReplicationJob(String replicationId) {
        VmStopJob job = mkStopVmReplicationJob(replicationId, true);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The third bean argument is the negation of isAutoCleanup. For example, stopVmReplicationJob
     * passes false and the job gets true; autoStopVmReplicationJob passes true and the job gets
     * false. Seed-disk removal always comes from the configuration field here.
     */
    public VmStopJob mkStopVmReplicationJob(String vmReplicationId, boolean isAutoCleanup) {
        return (VmStopJob) appCtx.getBean("stopVmReplication", vmReplicationId, removeSeedDisks, !isAutoCleanup);
    }

    /**
     * Fixes the third argument at true, which is what the three-argument form passes when
     * isAutoCleanup is false. The seed-disk flag comes from the field.
     */
    public VcStopJob mkStopVcReplicationJob(String vcReplicationId) {
        return (VcStopJob) appCtx.getBean("stopVcReplicationJob", vcReplicationId, removeSeedDisks, true);
    }

    /**
     * removeSeedDisks is this method's parameter, not the field. The submitters below pass the
     * field explicitly, but other callers can choose it per call. isAutoCleanup is negated as in
     * the VM builder.
     */
    public VcStopJob mkStopVcReplicationJob(String vcReplicationId, boolean removeSeedDisks, boolean isAutoCleanup) {
        return (VcStopJob) appCtx.getBean("stopVcReplicationJob", vcReplicationId, removeSeedDisks, !isAutoCleanup);
    }

    /**
     * Builds through mkStartVappReplicationJob, with the chosen data engine and optional
     * on-premises authentication, then submits.
     */
    public C4ApiTask<VappReplicationInfo> startVappReplicationJob(CloudReplicationSettings settings,
                                                                  DataEngine dataEngine,
                                                                  Optional<String> onPremAuth) {
        VappReplicationJob job = mkStartVappReplicationJob(settings, dataEngine, onPremAuth);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * DataEngine is a constructor argument, so the engine choice is fixed when the job is built.
     * The job cannot be retargeted later.
     */
    public VappReplicationJob mkStartVappReplicationJob(CloudReplicationSettings settings, DataEngine dataEngine,
                                                        Optional<String> onPremAuth) {
        return appCtx.getBean(VappReplicationJob.class, settings, dataEngine, onPremAuth);
    }

    /**
     * Stops a vApp replication. Unlike the VM and VC stops, the job gets no seed-disk or
     * auto-cleanup arguments from this class.
     */
    public C4ApiTask<Void> stopVappReplicationJob(String replicationId) {
        VappStopJob job = mkStopVappReplicationJob(replicationId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Type lookup with the replication id as the only argument.
     */
    public VappStopJob mkStopVappReplicationJob(String replicationId) {
        return appCtx.getBean(VappStopJob.class, replicationId);
    }

    /**
     * Builds a vApp sync job without submitting it, so composite callers can run it themselves.
     */
    public VappSyncJob mkSyncVappReplicationJob(String replicationId) {
        return appCtx.getBean(VappSyncJob.class, replicationId);
    }

    /**
     * Builds through mkSyncVappReplicationJob and submits. The task reports VappReplicationInfo.
     */
    public C4ApiTask<VappReplicationInfo> syncVappReplicationJob(String replicationId) {
        VappSyncJob job = mkSyncVappReplicationJob(replicationId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Shared builder for vApp pause and resume. isPause true pauses and false resumes.
     */
    public VappPauseResumeJob mkPauseResumeVappReplicationJob(String replicationId, boolean isPause) {
        return appCtx.getBean(VappPauseResumeJob.class, replicationId, isPause);
    }

    /**
     * Pause path (true) of the shared vApp builder.
     */
    public C4ApiTask<VappReplicationInfo> pauseVappReplicationJob(String replicationId) {
        VappPauseResumeJob job = mkPauseResumeVappReplicationJob(replicationId, true);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Resume path (false) of the shared vApp builder.
     */
    public C4ApiTask<VappReplicationInfo> resumeVappReplicationJob(String replicationId) {
        VappPauseResumeJob job = mkPauseResumeVappReplicationJob(replicationId, false);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Submits a vApp failover with a null vmJobConverter, the same pattern as the other public
     * vApp recovery submitters.
     */
    public C4ApiTask<VappReplicationInfo> failoverVappReplicationJob(String replicationId,
                                                                     VappReplicationFailoverSettings failoverSettings) {
        VappFailoverJob job = mkVappFailoverJob(replicationId, failoverSettings, null);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Builds through mkVmSyncReplicationJob and submits. The result is per-VM replication info.
     */
    public C4ApiTask<SingleVmReplicationInfo> syncVmReplicationJob(String replicationId) {
        VmSyncJob job = mkVmSyncReplicationJob(replicationId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Type lookup with only the replication id.
     */
    public VmSyncJob mkVmSyncReplicationJob(String replicationId) {
        return appCtx.getBean(VmSyncJob.class, replicationId);
    }

    /**
     * The task result is Void, so callers learn only whether pruning of the given instance
     * succeeded.
     */
    public C4ApiTask<Void> pruneInstanceJob(String replicationId, String instanceId) {
        PruneInstanceJob job = mkPruneInstanceJob(replicationId, instanceId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Both ids go to the job constructor in the order replicationId, instanceId. Swapping them
     * would still compile, because both are Strings.
     */
    public PruneInstanceJob mkPruneInstanceJob(String replicationId, String instanceId) {
        return appCtx.getBean(PruneInstanceJob.class, replicationId, instanceId);
    }

    /**
     * Builds with mkConfigureRtVmJob and submits.
     */
    public C4ApiTask<SingleVmReplicationInfo> configureRtVm(String replicationId) {
        VmConfigureRtVmJob job = mkConfigureRtVmJob(replicationId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Type lookup for the per-VM configure job with only the replication id.
     */
    public VmConfigureRtVmJob mkConfigureRtVmJob(String replicationId) {
        return appCtx.getBean(VmConfigureRtVmJob.class, replicationId);
    }

    /**
     * vApp counterpart of configureRtVm, built through mkVappConfigureRtVapp.
     */
    public C4ApiTask<VappReplicationInfo> configureRtVapp(String replicationId) {
        VappConfigureRtVappJob job = mkVappConfigureRtVapp(replicationId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Type lookup for the vApp configure job with only the replication id.
     */
    public VappConfigureRtVappJob mkVappConfigureRtVapp(String replicationId) {
        return appCtx.getBean(VappConfigureRtVappJob.class, replicationId);
    }

    /**
     * Uses the bean name reverseReplicationJob, which differs from the class name, and casts the
     * result to VmReverseJob.
     */
    public VmReverseJob mkVmReverseJob(String replicationId) {
        return (VmReverseJob) appCtx.getBean("reverseReplicationJob", replicationId);
    }

    /**
     * Builds through mkVmReverseJob and submits. The VM reverse path takes no on-premises
     * authentication, unlike the VC and vApp reverse paths.
     */
    public C4ApiTask<SingleVmReplicationInfo> reverseVmReplicationJob(String replicationId) {
        VmReverseJob job = mkVmReverseJob(replicationId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The VC reverse operation has separate source-side and destination-side jobs. Both take
     * onPremAuth.
     */
    public VcSourceReverseJob mkVcSourceReverseJob(String replicationId, Optional<String> onPremAuth) {
        return appCtx.getBean(VcSourceReverseJob.class, replicationId, onPremAuth);
    }

    /**
     * Submits the source-side VC reverse job built by mkVcSourceReverseJob.
     */
    public C4ApiTask<SingleVmReplicationInfo> reverseVcSourceReplicationJob(String replicationId,
                                                                            Optional<String> onPremAuth) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkVcSourceReverseJob(replicationId, onPremAuth)));
    }

    /**
     * Destination-side counterpart of mkVcSourceReverseJob, with the same argument list.
     */
    public VcDestinationReverseJob mkVcDestinationReverseJob(String replicationId, Optional<String> onPremAuth) {
        return appCtx.getBean(VcDestinationReverseJob.class, replicationId, onPremAuth);
    }

    /**
     * Submits the destination-side VC reverse job built by mkVcDestinationReverseJob.
     */
    public C4ApiTask<SingleVmReplicationInfo> reverseVcDestinationReplicationJob(String replicationId,
                                                                            Optional<String> onPremAuth) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkVcDestinationReverseJob(replicationId, onPremAuth)));
    }

    /**
     * No mk... builder exists for the vApp reverse job, so it is built inline and submitted
     * straight away.
     */
    public C4ApiTask<VappReplicationInfo> reverseVappReplicationJob(String replicationId,
                                                                    Optional<String> onPremAuth) {
        VappReverseJob job = appCtx.getBean(VappReverseJob.class, replicationId, onPremAuth);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Builds a job that returns SourceVmDetails for the given VM id, then submits it.
     */
    public C4ApiTask<SourceVmDetails> sourceVmDetailsJob(String vcdVmid) {
        SourceVmDetailsJob job = mkSourceVmDetailsJob(vcdVmid);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Type lookup with the VM id as the only argument.
     */
    public SourceVmDetailsJob mkSourceVmDetailsJob(String vcdVmid) {
        return appCtx.getBean(SourceVmDetailsJob.class, vcdVmid);
    }

    /**
     * Name lookup of vmReconfigureJob, then a cast, taking the shared reconfigure settings type.
     */
    public VmReconfigureJob mkVmReconfigureJob(String replicationId, C4ReplicationReconfigureSettings settings) {
        return (VmReconfigureJob) appCtx.getBean("vmReconfigureJob", replicationId, settings);
    }

    /**
     * Builds through mkVmReconfigureJob and submits. The result is per-VM info.
     */
    public C4ApiTask<SingleVmReplicationInfo> reconfigureVmReplicationJob(String replicationId,
                                                                          C4ReplicationReconfigureSettings reconfigureSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkVmReconfigureJob(replicationId, reconfigureSettings)));
    }

    /**
     * Uses the same C4ReplicationReconfigureSettings type as the VM path, but builds a
     * VcReconfigureJob through a type lookup.
     */
    public C4ApiTask<SingleVmReplicationInfo> reconfigureVcReplicationJob(String replicationId,
                                                                            C4ReplicationReconfigureSettings reconfigureSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkVcReconfigureJob(replicationId, reconfigureSettings)));
    }

    /**
     * Type-based, so unlike mkVmReconfigureJob no cast is involved.
     */
    public VcReconfigureJob mkVcReconfigureJob(String replicationId, C4ReplicationReconfigureSettings settings) {
        return appCtx.getBean(VcReconfigureJob.class, replicationId, settings);
    }

    /**
     * vApp reconfigure is built inline with the id and settings and submitted immediately.
     */
    public C4ApiTask<VappReplicationInfo> reconfigureVappReplicationJob(String replicationId,
                                                                        C4ReplicationReconfigureSettings reconfigureSettings) {
        VappReconfigureJob job = appCtx.getBean(VappReconfigureJob.class, replicationId,
                reconfigureSettings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Reconfigures a list of vApp replications under one SLA profile and organization. The task's
     * result is a list of VappReplicationInfo.
     */
    public C4ApiTask<List<VappReplicationInfo>> vAppReconfigureSlaProfileJob(String slaProfileId, String org,
                                                                             List<String> replicationIds,
                                                                             C4ReplicationReconfigureSettings reconfigureSettings) {
        VappReconfigureSlaProfileJob job = appCtx.getBean(
                VappReconfigureSlaProfileJob.class, slaProfileId, org, replicationIds, reconfigureSettings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * VM counterpart of the SLA profile job, with the same argument order: profile id, org,
     * replication ids, settings. The result is a list of per-VM info.
     */
    public C4ApiTask<List<SingleVmReplicationInfo>> vmReconfigureSlaProfileJob(String slaProfileId, String org,
                                                                   List<String> replicationIds,
                                                                   C4ReplicationReconfigureSettings reconfigureSettings) {
        VmReconfigureSlaProfileJob job = appCtx.getBean(
                VmReconfigureSlaProfileJob.class, slaProfileId, org, replicationIds, reconfigureSettings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The map goes unchanged to the job. Judging by its type, it maps a String key to a list of
     * Integer disk entries that VappReconfigureDisksJob consumes.
     */
    public C4ApiTask<VappReplicationInfo> reconfigureVappReplicationDisksJob(String replicationId,
                                                                             Map<String, List<Integer>> vmExcludedDisks) {
        VappReconfigureDisksJob job = appCtx.getBean(VappReconfigureDisksJob.class,
                replicationId, vmExcludedDisks);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Name lookup of vmStorageProfileJob, then a cast.
     */
    public VmStorageProfileJob mkVmStorageProfileJob(String replicationId, StorageProfileSettings settings) {
        return (VmStorageProfileJob) appCtx.getBean("vmStorageProfileJob", replicationId, settings);
    }

    /**
     * Builds through mkVmStorageProfileJob and submits a single-VM storage profile change.
     */
    public C4ApiTask<SingleVmReplicationInfo> applyVmStorageProfileJob(String replicationId,
                                                                      StorageProfileSettings storageProfile) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkVmStorageProfileJob(replicationId ,storageProfile)));
    }

    /**
     * Builds a bulk job from a VIM server instance UUID, a datastore moref and a storage profile
     * String. The task yields a list of per-item BulkApplyStorageProfileResult rather than a
     * single outcome.
     */
    public C4ApiTask<List<BulkApplyStorageProfileResult>> applyBulkVmStorageProfileJob(String vimServerInstanceUuid,
                                                                   String datastoreMoref,
                                                                   String storageProfile) {
        VmBulkStorageProfileJob job = appCtx.getBean(VmBulkStorageProfileJob.class,
                                                     vimServerInstanceUuid, datastoreMoref, storageProfile);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * vApp storage profile change, built inline with the replication id and settings.
     */
    public C4ApiTask<VappReplicationInfo> applyVappStorageProfileJob(String replicationId,
                                                                     VappStorageProfileSettings settings) {
        VappStorageProfileJob job = appCtx.getBean(VappStorageProfileJob.class,
                replicationId, settings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The powerOffVms flag is forwarded to the undeploy job. The task result is Void.
     */
    public C4ApiTask<Void> undeployVappJob(String vappId, boolean powerOffVms) {
        UndeployVappJob job = appCtx.getBean(UndeployVappJob.class, vappId, powerOffVms);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The boolean tag argument is forwarded to TagVappJob, so one job type serves both values.
     */
    public C4ApiTask<Void> tagVappJob(String vappId, boolean tag) {
        TagVappJob job = appCtx.getBean(TagVappJob.class, vappId, tag);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The set of PeerCookie credentials goes to the verification job, and the task's result is
     * also a Set<PeerCookie>.
     */
    public C4ApiTask<Set<PeerCookie>> bulkCredentialsVerificationJob(Set<PeerCookie> credentials) {
        BulkCredentialsVerificationJob job = appCtx.getBean(
                BulkCredentialsVerificationJob.class, credentials);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Builds a PairJob from the new-site request. The task result is the resulting PeerSiteInfo.
     */
    public C4ApiTask<PeerSiteInfo> pairJob(NewSiteRequest request) {
        PairJob job = appCtx.getBean(PairJob.class, request);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Repair takes the existing site identifier plus an update request and also returns
     * PeerSiteInfo.
     */
    public C4ApiTask<PeerSiteInfo> repairJob(String site, UpdateSiteRequest request) {
        RepairJob job = appCtx.getBean(RepairJob.class, site, request);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * crossUnpair is forwarded to UnpairJob. The task result is Void.
     */
    public C4ApiTask<Void> unpairJob(String site, boolean crossUnpair) {
        UnpairJob job = appCtx.getBean(UnpairJob.class, site, crossUnpair);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The owner parameter goes into the job itself, while the engine task is submitted under
     * currentOwner(); the two can differ. Returns the plain ApiTask type, not C4ApiTask.
     */
    public ApiTask<SupportBundleInfo> supportBundleJob(UUID bundleId, String owner, SupportBundleRequest request) {
        CloudSupportBundleJob job = appCtx.getBean(CloudSupportBundleJob.class,
                bundleId, owner, request);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Removal needs only the bundle UUID and returns ApiTask<Void>.
     */
    public ApiTask<Void> supportBundleRemovalJob(UUID bundleId) {
        CloudSupportBundleRemovalJob job = appCtx.getBean(CloudSupportBundleRemovalJob.class,
                bundleId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * isPrivate is the only constructor argument of PolicySyncJob.
     */
    public C4ApiTask<Void> policySyncJob(boolean isPrivate) {
        PolicySyncJob job = appCtx.getBean(PolicySyncJob.class, isPrivate);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Builds through mkUndeployVmJob and submits. The arguments are in the order vapp id, VM id,
     * power-off flag.
     */
    public C4ApiTask<Void> undeployVmJob(String vappId, String vmId, boolean powerOff) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkUndeployVmJob(vappId, vmId, powerOff)));
    }

    /**
     * Two String ids in a row: swapping vappId and vmId would still compile and would be resolved
     * to the same constructor.
     */
    public UndeployVmJob mkUndeployVmJob(String vappId, String vmId, boolean powerOff) {
        return appCtx.getBean(UndeployVmJob.class, vappId, vmId, powerOff);
    }

    /**
     * Per-VM counterpart of tagVappJob, using the same tag boolean.
     */
    public C4ApiTask<Void> tagVmJob(String vmId, boolean tag) {
        TagVmJob job = appCtx.getBean(TagVmJob.class, vmId, tag);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Builds through the boolean-flag form of mkVcReplicationJob and submits.
     */
    public C4ApiTask<SingleVmReplicationInfo> startVcReplicationJob(CloudReplicationSettings settings,
                                                                     boolean isReversed,
                                                                     Optional<String> onPremAuth) {
        VcReplicationJob job = mkVcReplicationJob(settings, isReversed, onPremAuth);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * User stop: passes isAutoCleanup false, so the job's third argument becomes true. The
     * configured seed-disk flag is passed explicitly.
     */
    public C4ApiTask<Void> stopVcReplicationJob(String replicationId) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkStopVcReplicationJob(replicationId, removeSeedDisks, false)));
    }

    /**
     * Auto-cleanup stop: passes isAutoCleanup true, so the job's third argument becomes false.
     */
    public C4ApiTask<Void> autoStopVcReplicationJob(String replicationId) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkStopVcReplicationJob(replicationId, removeSeedDisks, true)));
    }

    /**
     * Builds the same DmVcStopJob as stopDmVcReplicationJob. The Dm stop job gets no seed-disk or
     * auto-cleanup arguments from this class.
     */
    public C4ApiTask<Void> autoStopDmVcReplicationJob(String replicationId) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkStopDmVcReplicationJob(replicationId)));
    }

    /**
     * Name lookup of startVcReplicationJob with a boolean second argument, followed by a cast.
     */
    public VcReplicationJob mkVcReplicationJob(CloudReplicationSettings settings,
                                               boolean isReversed, Optional<String> onPremAuth) {
        return (VcReplicationJob) appCtx.getBean("startVcReplicationJob", settings, isReversed, onPremAuth);
    }

    /**
     * Same bean name, with a vapp replication id String in place of the flag. Spring picks the
     * constructor from the runtime argument types.
     */
    public VcReplicationJob mkVcReplicationJob(CloudReplicationSettings settings,
                                               String vappReplicationId,
                                               Optional<String> onPremAuth) {
        return (VcReplicationJob) appCtx.getBean("startVcReplicationJob", settings, vappReplicationId, onPremAuth);
    }

    /**
     * Asks the security holder for the principal on each call. Every submission in this class uses
     * this value as the task owner.
     */
    protected String currentOwner() {
        return securityHolder.getPrincipal();
    }

    /**
     * Builds through mkVmReconfigureDisksJob and submits.
     */
    public C4ApiTask<SingleVmReplicationInfo> reconfigureDisksVmJob(String replicationId,
                                                                    List<Integer> excludedDisks) {
        VmReconfigureDisksJob job = mkVmReconfigureDisksJob(replicationId, excludedDisks);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The excludedDisks list is forwarded unchanged.
     */
    public VmReconfigureDisksJob mkVmReconfigureDisksJob(String replicationId, List<Integer> excludedDisks) {
        return appCtx.getBean(VmReconfigureDisksJob.class, replicationId, excludedDisks);
    }

    /**
     * Builds through mkUpdateVappNetworkSettingsJob. The task's result is the vApp network
     * settings type, not replication info.
     */
    public C4ApiTask<VAppReplicationNetworkSettings> updateVappNetworkSettingsJob(String replicationId,
                                                                     VAppReplicationNetworkSettings networkSettings) {
        VappUpdateNetworkSettingsJob job = mkUpdateVappNetworkSettingsJob(replicationId, networkSettings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Type lookup with the replication id and network settings.
     */
    public VappUpdateNetworkSettingsJob mkUpdateVappNetworkSettingsJob(String replicationId,
                                                            VAppReplicationNetworkSettings networkSettings) {
        return appCtx.getBean(VappUpdateNetworkSettingsJob.class, replicationId, networkSettings);
    }

    /**
     * VM network settings job, built inline. Its result is VmReplicationNetworkSettings.
     */
    public C4ApiTask<VmReplicationNetworkSettings> updateVmNetworkSettingsJob(String replicationId,
                                                                   VmReplicationNetworkSettings networkSettings) {
        VmUpdateNetworkSettingsJob job = appCtx.getBean(VmUpdateNetworkSettingsJob.class,
                replicationId, networkSettings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Builds the job from the new source template id and the existing replication's info. The task
     * result is VappReplicationInfo.
     */
    public C4ApiTask<VappReplicationInfo> vAppTemplateOverwriteHandlingJob(String newSourceTemplateId,
                                                                           VappReplicationInfo existingTemplateReplication) {
        VappTemplateOverwriteHandlingJob job = appCtx.getBean(
                VappTemplateOverwriteHandlingJob.class, newSourceTemplateId, existingTemplateReplication);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * No constructor arguments, so the job is obtained by type alone.
     */
    public CloudHealthInfoJob mkCloudHealthInfoJob() {
        return appCtx.getBean(CloudHealthInfoJob.class);
    }

    /**
     * Builds through mkCloudHealthInfoJob and submits. The result is CloudHealthInfo.
     */
    public C4ApiTask<CloudHealthInfo> healthInfoJob() {
        CloudHealthInfoJob job = mkCloudHealthInfoJob();
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The tunnel id is the only argument. The result is TunnelRoutesInfo.
     */
    public C4ApiTask<TunnelRoutesInfo> routeStatusJob(String tunnelId) {
        RouteStatusJob job = appCtx.getBean(RouteStatusJob.class, tunnelId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The organization and email test spec go to the job in that order. The task result is Void.
     */
    public C4ApiTask<Void> testNotificationConfigEmailSettingsJob(String org, EmailTestSpec spec) {
        NotificationConfigTestEmailJob job =
                appCtx.getBean(NotificationConfigTestEmailJob.class, org, spec);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Submits the topology telemetry job while a SystemSession is open. try-with-resources closes
     * the session after submission even if execute or the conversion throws; in that case the
     * exception propagates, and the null initial value is not returned.
     */
    public C4ApiTask<Void> _collectAndSendTopologyTelemetryJob() {
        CollectAndSendTopologyTelemetryJob job = appCtx.getBean(CollectAndSendTopologyTelemetryJob.class);
        // The job is submitted within a system session.
        C4ApiTask<Void> task = null;
        // currentOwner() runs inside this block, so it reads the principal while the system
        // session is open.
        try (SystemSession session = new SystemSession()) {
            task = taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
        }
        return task;
    }

    /**
     * Same system-session submission pattern as the topology telemetry method, for the raw
     * telemetry data job.
     */
    public C4ApiTask<Void> _collectAndSendRawTelemetryDataJob() {
        CollectAndSendRawTelemetryDataJob job = appCtx.getBean(CollectAndSendRawTelemetryDataJob.class);
        // The job is submitted within a system session.
        C4ApiTask<Void> task = null;
        // As in the topology method, the session is closed when this block exits, whether or not
        // execute throws.
        try (SystemSession session = new SystemSession()) {
            task = taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
        }
        return task;
    }

    /**
     * Same pattern again, for the L2 VPN telemetry job.
     */
    public C4ApiTask<Void> _collectAndSendL2VpnTelemetryJob() {
        CollectAndSendL2VpnTelemetryJob job = appCtx.getBean(CollectAndSendL2VpnTelemetryJob.class);
        // The job is submitted within a system session.
        C4ApiTask<Void> task = null;
        try (SystemSession session = new SystemSession()) {
            task = taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
        }
        return task;
    }

    /**
     * Three String arguments in the order VM replication id, VCD VM id, storage profile id. An
     * ordering mistake would not be caught at compile time.
     */
    public RecoveredVmStorageProfileJob mkRecoveredVmStorageProfileJob(String vmReplicationId, String vcdVmId,
                                                                 String storageProfileId) {
        return appCtx.getBean(RecoveredVmStorageProfileJob.class, vmReplicationId,
                vcdVmId, storageProfileId);
    }

    /**
     * Builds through mkRecoveredVmStorageProfileJob and submits. The result is Void.
     */
    public C4ApiTask<Void> recoveredVmStorageProfileJob(String vmReplicationId, String vcdVmId,
                                                                     String storageProfileId) {
        RecoveredVmStorageProfileJob job = mkRecoveredVmStorageProfileJob(vmReplicationId, vcdVmId, storageProfileId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * vApp counterpart, taking only the vApp replication id and the storage profile id.
     */
    public C4ApiTask<Void> recoveredVappStorageProfileJob(String vappReplicationId,
                                                                    String storageProfileId) {
        RecoveredVappStorageProfileJob job = appCtx.getBean(
                RecoveredVappStorageProfileJob.class, vappReplicationId, storageProfileId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The backup password is handed to the job constructor along with the backup UUID and the
     * isScheduled and isPrivate flags.
     */
    public CloudBackupJob mkBackupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
        return appCtx.getBean(CloudBackupJob.class, backupId, password, isScheduled, isPrivate);
    }

    /**
     * Builds through mkBackupJob and submits. The result is BackupInfo, wrapped in the plain
     * ApiTask type.
     */
    public ApiTask<BackupInfo> backupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
        CloudBackupJob job = mkBackupJob(backupId, password, isScheduled, isPrivate);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * keepDbRecord is passed to the removal job alongside isPrivate. The job decides what to do
     * with it.
     */
    public CloudBackupRemovalJob mkBackupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
        return appCtx.getBean(CloudBackupRemovalJob.class, backupId, isPrivate, keepDbRecord);
    }

    /**
     * Builds through mkBackupRemovalJob and submits. The result is Void.
     */
    public ApiTask<Void> backupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
        CloudBackupRemovalJob job = mkBackupRemovalJob(backupId, isPrivate, keepDbRecord);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Callers receive the job as Job<Void>, so only the engine's job interface is visible to them.
     * This class does not submit it.
     */
    public Job<Void> mkFetchManagerBackupJob(UUID backupId, String password, boolean isScheduled) {
        return (Job<Void>) appCtx.getBean(FetchManagerBackupJob.class, backupId, password, isScheduled);
    }

    /**
     * Builds the manager backup removal job for the given UUID and returns it as Job<Void> without
     * submitting.
     */
    public Job<Void> mkRemoveManagerBackupJob(UUID backupId) {
        return (Job<Void>) appCtx.getBean(RemoveManagerBackupJob.class, backupId);
    }

    /**
     * RestoreJob is built from an upload id and a password. No mk... builder exists for it.
     */
    public ApiTask<Void> restoreJob(String uploadId, String password) {
        RestoreJob job = appCtx.getBean(RestoreJob.class, uploadId, password);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * The schedule spec is the only argument. The task result is ScheduledBackupInfo.
     */
    public ApiTask<ScheduledBackupInfo> scheduledBackupJob(BackupScheduleSpec backupScheduleSpec) {
        CloudScheduledBackupJob job = appCtx.getBean(CloudScheduledBackupJob.class, backupScheduleSpec);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Built with a null resource id, isUpload true and isPrivate false. Upload is the only method
     * in this class that registers a listener.
     */
    public ApiTask<Void> fileUploadJob(FileServerSpec fileServerSpec, String filePath, JobListener<Void> jobListener) {
        FileUploadDeleteJob job = mkFileUploadDeleteJob(fileServerSpec, filePath, null, true, false);
        // Uses the four-argument execute overload, passing false as its second argument and
        // attaching jobListener at submission.
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), false, job, jobListener));
    }

    /**
     * Same job type as the upload, with isUpload false, so the job deletes the remote file. No
     * listener is attached and the two-argument execute is used.
     */
    public ApiTask<Void> remoteFileDeleteJob(FileServerSpec fileServerSpec, String filePath) {
        FileUploadDeleteJob job = mkFileUploadDeleteJob(fileServerSpec, filePath, null, false, false);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Argument order is fileServerSpec, filePath, resourceId, isUpload, isPrivate. The two
     * booleans sit next to each other and are easy to swap by mistake.
     */
    public FileUploadDeleteJob mkFileUploadDeleteJob(FileServerSpec fileServerSpec, String filePath, String resourceId, boolean isUpload, boolean isPrivate) {
        return appCtx.getBean(FileUploadDeleteJob.class, fileServerSpec, filePath, resourceId, isUpload, isPrivate);
    }

    /**
     * Creates an L2 VPN session on the edge gateway given by its UUID. The result is the created
     * L2VpnSession.
     */
    public C4ApiTask<L2VpnSession> createL2VpnSessionJob(UUID edgeGatewayId, L2VpnSessionCreateSpec createSpec) {
        L2VpnCreateSessionJob createJob = appCtx.getBean(L2VpnCreateSessionJob.class,
                edgeGatewayId, createSpec);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), createJob));
    }

    /**
     * Update takes the gateway UUID, the session id and an update spec, and returns the updated
     * L2VpnSession.
     */
    public C4ApiTask<L2VpnSession> updateL2VpnSessionJob(UUID edgeGatewayId, String l2VpnSessionId,
                                                         L2VpnSessionUpdateSpec updateSpec) {
        L2VpnUpdateSessionJob updateJob = appCtx.getBean(L2VpnUpdateSessionJob.class,
                edgeGatewayId, l2VpnSessionId, updateSpec);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), updateJob));
    }

    /**
     * Delete needs only the gateway UUID and the session id, and returns Void.
     */
    public C4ApiTask<Void> deleteL2VpnSessionJob(UUID edgeGatewayId, String l2VpnSessionId) {
        L2VpnDeleteSessionJob deleteJob = appCtx.getBean(L2VpnDeleteSessionJob.class,
                edgeGatewayId, l2VpnSessionId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), deleteJob));
    }

    /**
     * The request object is the only argument. The task result is VappSettingsResponse.
     */
    public C4ApiTask<VappSettingsResponse> vappSettingsJob(VappSettingsRequest settings) {
        VappSettingsJob job = appCtx.getBean(VappSettingsJob.class, settings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Builds a settings refresh job for a site from the peer refresh spec, without submitting it.
     */
    public VappSettingsRefreshJob mkVappSettingsRefreshJob(String site, PeerVappSettingsRefreshSpec spec) {
        return appCtx.getBean(VappSettingsRefreshJob.class, site, spec);
    }

    /**
     * Dm VM replication is built inline from the settings and optional authentication and
     * submitted.
     */
    public C4ApiTask<SingleVmReplicationInfo> startDmVmReplicationJob(CloudReplicationSettings settings,
            Optional<String> onPremAuth) {
        DmVmReplicationJob job = appCtx.getBean(DmVmReplicationJob.class, settings, onPremAuth);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Adds a source VM replication id between the settings and onPremAuth, so a three-argument
     * constructor is chosen. Built only, not submitted.
     */
    public DmVmReplicationJob mkDmVmReplicationJob(CloudReplicationSettings settings, String sourceVmReplicationId, Optional<String> onPremAuth) {
        return appCtx.getBean(DmVmReplicationJob.class, settings, sourceVmReplicationId, onPremAuth);
    }

    /**
     * Builds through mkDmVmStopJob and submits. No seed-disk or auto-cleanup flags are involved.
     */
    public C4ApiTask<Void> stopDmVmReplication(String replicationId) {
        DmVmStopJob job = mkDmVmStopJob(replicationId);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Type lookup with only the VM replication id.
     */
    public DmVmStopJob mkDmVmStopJob(String vmReplicationId) {
        return appCtx.getBean(DmVmStopJob.class, vmReplicationId);
    }

    /**
     * Reuses the VM planned-migration settings type for the Dm job.
     */
    public DmVmPlannedMigrationJob mkDmVmPlannedMigrationJob(String replicationId, VmPlannedMigrationSettings settings) {
        return appCtx.getBean(DmVmPlannedMigrationJob.class, replicationId, settings);
    }

    /**
     * Builds through mkDmVmPlannedMigrationJob and submits. The result is per-VM info.
     */
    public C4ApiTask<SingleVmReplicationInfo> migrateDmVmReplication(String replicationId,
                                                                            VmPlannedMigrationSettings settings) {
        final DmVmPlannedMigrationJob job = mkDmVmPlannedMigrationJob(replicationId, settings);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * VC counterpart of startDmVmReplicationJob, with the same two-argument build.
     */
    public C4ApiTask<SingleVmReplicationInfo> startDmVcReplicationJob(CloudReplicationSettings settings,
                                                                      Optional<String> onPremAuth) {
        DmVcReplicationJob job = appCtx.getBean(DmVcReplicationJob.class, settings, onPremAuth);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Three-argument build with the source VM replication id, mirroring mkDmVmReplicationJob.
     */
    public DmVcReplicationJob mkDmVcReplicationJob(CloudReplicationSettings settings, String sourceVmReplicationId,
                                                   Optional<String> onPremAuth) {
        return appCtx.getBean(DmVcReplicationJob.class, settings, sourceVmReplicationId, onPremAuth);
    }

    /**
     * Identical in effect to autoStopDmVcReplicationJob: both submit mkStopDmVcReplicationJob with
     * only the id.
     */
    public C4ApiTask<Void> stopDmVcReplicationJob(String replicationId) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkStopDmVcReplicationJob(replicationId)));
    }

    /**
     * Type lookup with only the VC replication id.
     */
    public DmVcStopJob mkStopDmVcReplicationJob(String vcReplicationId) {
        return appCtx.getBean(DmVcStopJob.class, vcReplicationId);
    }

    /**
     * Reuses the VC planned-migration settings type for the Dm job.
     */
    public DmVcPlannedMigrationJob mkDmVcPlannedMigrationJob(String replicationId,
                                                             VcPlannedMigrationSettings vcMigrationSettings) {
        return appCtx.getBean(DmVcPlannedMigrationJob.class, replicationId, vcMigrationSettings);
    }

    /**
     * Builds through mkDmVcPlannedMigrationJob and submits.
     */
    public C4ApiTask<SingleVmReplicationInfo> dmVcPlannedMigrationJob(String replicationId,
                                                                    VcPlannedMigrationSettings vcMigrationSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkDmVcPlannedMigrationJob(replicationId, vcMigrationSettings)));
    }

    /**
     * stepOnPrompt and executionId are forwarded with the test settings in that order. Nothing in
     * this method checks them before the job is built.
     */
    public C4ApiTask<RecoveryPlanInfo> testRecoveryPlanJob(UUID recoveryPlanId,
                                                             UUID stepOnPrompt,
                                                             UUID executionId,
                                                             RecoveryPlanFailoverSettings testSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(RecoveryPlanFailoverTestJob.class, recoveryPlanId,
                        stepOnPrompt, executionId, testSettings)));
    }

    /**
     * Name lookup of failoverRecoveryPlanJob, cast to RecoveryPlanFailoverJob. It shares
     * RecoveryPlanFailoverSettings with the test and migrate variants.
     */
    public C4ApiTask<RecoveryPlanInfo> failoverRecoveryPlanJob(UUID recoveryPlanId,
                                                             UUID stepOnPrompt,
                                                             UUID executionId,
                                                             RecoveryPlanFailoverSettings failoverSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                (RecoveryPlanFailoverJob) appCtx.getBean("failoverRecoveryPlanJob", recoveryPlanId,
                        stepOnPrompt, executionId, failoverSettings)));
    }

    /**
     * Cleanup needs only the recovery plan UUID. The result is RecoveryPlanInfo.
     */
    public C4ApiTask<RecoveryPlanInfo> testCleanupRecoveryPlanJob(UUID recoveryPlanId) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(RecoveryPlanCleanupFailoverTestJob.class, recoveryPlanId)));
    }

    /**
     * Name lookup of migrateRecoveryPlanJob, with a cast. The argument order matches the failover
     * variant.
     */
    public C4ApiTask<RecoveryPlanInfo> migrateRecoveryPlanJob(UUID recoveryPlanId,
                                                              UUID stepOnPrompt,
                                                              UUID executionId,
                                                              RecoveryPlanFailoverSettings migrateSettings) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                (RecoveryPlanPlannedMigrationJob) appCtx.getBean("migrateRecoveryPlanJob", recoveryPlanId,
                        stepOnPrompt, executionId, migrateSettings)));
    }

    /**
     * Wraps an existing recovery job, keeping its result type R, in a bean built with the
     * execution step id and the VM replication. The wrapper is returned as Job<R>, so a caller can
     * submit it wherever the original job would go. Nothing is submitted here.
     */
    public <R> Job<R> wrapVmReplicationRecoveryJob(Job<R> recoveryJob, UUID execStepId, VmReplication vmReplication) {
        return appCtx.getBean(RecoveryPlanReplicationRecoveryJobWrapper.class, recoveryJob, execStepId,
                vmReplication);
    }

    /**
     * Builds the guest-customization wait job for one VM id without submitting it.
     */
    public WaitVmGuestCustomizationJob mkWaitGuestCustomizationJob(String vmId) {
        return appCtx.getBean(WaitVmGuestCustomizationJob.class, vmId);
    }

    /**
     * Builds through mkWaitGuestCustomizationJob and submits. The result is VmGCStatus.
     */
    public C4ApiTask<VmGCStatus> waitGuestCustomization(String vmId) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), mkWaitGuestCustomizationJob(vmId)));
    }

    /**
     * One bulk job receives the whole list of replication ids. The task result is Void, so
     * per-item outcomes are not returned through it.
     */
    public C4ApiTask<Void> _vmBulkSyncRtVmPlacementJob(List<String> replicationIds) {
        final VmBulkSyncPlacementJob job =
                appCtx.getBean(VmBulkSyncPlacementJob.class, replicationIds);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Per-replication placement sync job, built by type with one id and not submitted.
     */
    public VmSyncPlacementJob _mkVmSyncRtVmPlacementJob(String replicationId) {
        return appCtx.getBean(VmSyncPlacementJob.class, replicationId);
    }

    /**
     * Bulk update job built from a list of VmReplication objects rather than ids. The result is
     * Void.
     */
    public C4ApiTask<Void> _vmBulkUpdateRtVmHw(List<VmReplication> vmReplications) {
        final VmBulkUpdateRtVmHwJob job =
                appCtx.getBean(VmBulkUpdateRtVmHwJob.class, vmReplications);
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
    }

    /**
     * Single-VM hardware update built from the cloud replication, the manager's replication info
     * and the virtual hardware, in that order. Not submitted.
     */
    public VmUpdateRtVmHwJob mkVmUpdateRtVmHwJob(VmReplication vmReplication,
                                                 ReplicationInfo mgrReplication,
                                                 VirtualHardware hardware) {
        return appCtx.getBean(VmUpdateRtVmHwJob.class, vmReplication, mgrReplication, hardware);
    }

    /**
     * Builds through mkRecoveryPlanValidationJob and submits. The result is
     * RecoveryPlanValidationResult.
     */
    public C4ApiTask<RecoveryPlanValidationResult> recoveryPlanValidationJob(UUID recoveryPlanId,
                                                                       RecoveryType recoveryType) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                mkRecoveryPlanValidationJob(recoveryPlanId, recoveryType)));
    }

    /**
     * The recovery type is fixed at build time as a constructor argument.
     */
    public RecoveryPlanValidationJob mkRecoveryPlanValidationJob(UUID recoveryPlanId,
                                                                 RecoveryType recoveryType) {
        return appCtx.getBean(RecoveryPlanValidationJob.class, recoveryPlanId, recoveryType);
    }

    /**
     * Validates a set of VM replication ids for the given recovery type. Because the argument is a
     * Set, duplicate ids are collapsed before the job sees them.
     */
    public ReplicationRecoveryValidationJob mkReplicationRecoveryValidationJob(Set<String> vmReplicationIds,
                                                                               RecoveryType recoveryType) {
        return appCtx.getBean(ReplicationRecoveryValidationJob.class, vmReplicationIds, recoveryType);
    }

    /**
     * Starts a cold migration from the client-side ColdMigration object. The result is
     * ColdMigrationInfo.
     */
    public C4ApiTask<ColdMigrationInfo> startColdMigrationJob(ColdMigration migration) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(StartColdMigrationJob.class, migration)));
    }

    /**
     * Same argument and result types as the start job, but builds MigrateColdMigrationJob.
     */
    public C4ApiTask<ColdMigrationInfo> migrateColdMigrationJob(ColdMigration migration) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(MigrateColdMigrationJob.class, migration)));
    }

    /**
     * Argument order is migrationId, force, skipH4dmCleanup, h4dmInfo. The two booleans are
     * adjacent and easy to swap by mistake.
     */
    public C4ApiTask<Void> stopColdMigrationJob(UUID migrationId, boolean force,
                                                boolean skipH4dmCleanup, H4dmInfo h4dmInfo) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(StopColdMigrationJob.class, migrationId, force, skipH4dmCleanup, h4dmInfo)));
    }

    /**
     * Submits the feature reconfiguration request. The result is the resulting
     * ColdMigrationsConfig.
     */
    public C4ApiTask<ColdMigrationsConfig> reconfigureColdMigrationsFeature(ConfigureColdMigrationsRequest request) {
        return taskToApiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
                appCtx.getBean(ReconfigureColdMigrationsFeatureJob.class, request)));
    }
}
