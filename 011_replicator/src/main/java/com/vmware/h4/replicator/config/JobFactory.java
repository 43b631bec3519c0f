/*
 * Builds replicator jobs and hands them to the job engine, returning a task view the caller can
 * track. Most operations follow one of two shapes. The first asks the Spring context for a job
 * bean built from the call's arguments, runs it through JobEngine.execute under the current
 * principal, and converts the returned task with TaskToApiTaskConverter. The second is an
 * mk-prefixed method that only builds the job and leaves running it to the caller. Where both
 * shapes exist for one job, the executing method delegates to the builder, so a change in how that
 * job is built reaches both paths. The four autowired collaborators are the only state, and the
 * methods share them.
 */
package com.vmware.h4.replicator.config;

import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.backup.FileUploadDeleteJob;
import com.vmware.h4.common.backup.RestoreJob;
import com.vmware.h4.common.model.StopDestinationSettings;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.ExportInstanceResult;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.manager.api.replication.reconfigure.DiskDestinationSettings;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSourceSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureDestinationReplicatorSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSourceReplicatorSettings;
import com.vmware.h4.replicator.api.AttachDestinationSettings;
import com.vmware.h4.replicator.api.DestinationRecoverySettings;
import com.vmware.h4.replicator.api.DestinationSettings;
import com.vmware.h4.replicator.api.DetachSourceResponse;
import com.vmware.h4.replicator.api.ReplicaMoveContext;
import com.vmware.h4.replicator.api.ReplicatorHealthInfo;
import com.vmware.h4.replicator.api.SetupDestinationResponse;
import com.vmware.h4.replicator.api.SourceSettings;
import com.vmware.h4.replicator.api.StartMoveReplicaDestinationResponse;
import com.vmware.h4.replicator.api.autoedge.EdgeNetworkConfig;
import com.vmware.h4.replicator.api.autoedge.EdgeUplinkPort;
import com.vmware.h4.replicator.api.l2vpn.ClientSession;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionCreateSpec;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionUpdateSpec;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.DetachedReplication;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.PlacementInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.api.replication.source.SyncRequestResult;
import com.vmware.h4.replicator.api.vcloud.CloudCredentials;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.api.vcloud.PairWithCloudRequest;
import com.vmware.h4.replicator.api.vcloud.RepairWithCloudRequest;
import com.vmware.h4.replicator.job.BulkUpdateIndependentDiskJob;
import com.vmware.h4.replicator.job.DeleteSeedVmFilesJob;
import com.vmware.h4.replicator.job.DisableFilterJob;
import com.vmware.h4.replicator.job.DisableVmFilterJob;
import com.vmware.h4.replicator.job.PowerOffInventoryVmJob;
import com.vmware.h4.replicator.job.RegenerateReplicatorCertificateJob;
import com.vmware.h4.replicator.job.ReloadDestinationJob;
import com.vmware.h4.replicator.job.ReplicationRecoveryValidationJob;
import com.vmware.h4.replicator.job.ReplicatorBackupJob;
import com.vmware.h4.replicator.job.ReplicatorBackupRemovalJob;
import com.vmware.h4.replicator.job.ReplicatorHealthInfoJob;
import com.vmware.h4.replicator.job.ReplicatorScheduledBackupJob;
import com.vmware.h4.replicator.job.ReplicatorSupportBundleJob;
import com.vmware.h4.replicator.job.ReplicatorSupportBundleRemovalJob;
import com.vmware.h4.replicator.job.UnregisterInventoryVmDisksJob;
import com.vmware.h4.replicator.job.UnregisterInventoryVmJob;
import com.vmware.h4.replicator.job.UpdateIndependentDiskJob;
import com.vmware.h4.replicator.job.onprem.ConfigureAutoEdgeNetworksJob;
import com.vmware.h4.replicator.job.onprem.ConfigureAutoEdgeUplinkPortJob;
import com.vmware.h4.replicator.job.onprem.DeleteAutoEdgeUplinkPortJob;
import com.vmware.h4.replicator.job.onprem.L2VpnCreateClientSessionJob;
import com.vmware.h4.replicator.job.onprem.L2VpnDeleteClientSessionJob;
import com.vmware.h4.replicator.job.onprem.L2VpnUpdateClientSessionJob;
import com.vmware.h4.replicator.job.onprem.PairJob;
import com.vmware.h4.replicator.job.onprem.UnpairJob;
import com.vmware.h4.replicator.replication.ArchiveInstanceDestinationJob;
import com.vmware.h4.replicator.replication.AttachDestinationJob;
import com.vmware.h4.replicator.replication.AttachSourceJob;
import com.vmware.h4.replicator.replication.BulkValidateRecoverySettingsJob;
import com.vmware.h4.replicator.replication.CancelMoveReplicaDestinationJob;
import com.vmware.h4.replicator.replication.CleanupFailoverDestinationJob;
import com.vmware.h4.replicator.replication.DestroyDestinationJob;
import com.vmware.h4.replicator.replication.DestroySourceJob;
import com.vmware.h4.replicator.replication.DetachDestinationJob;
import com.vmware.h4.replicator.replication.DetachSourceJob;
import com.vmware.h4.replicator.replication.ExportInstanceDestinationJob;
import com.vmware.h4.replicator.replication.FailoverDestinationJob;
import com.vmware.h4.replicator.replication.FinishMoveReplicaDestinationJob;
import com.vmware.h4.replicator.replication.PauseResumeDestinationJob;
import com.vmware.h4.replicator.replication.PauseResumeSourceJob;
import com.vmware.h4.replicator.replication.PruneInstanceDestinationJob;
import com.vmware.h4.replicator.replication.ReattachDestinationJob;
import com.vmware.h4.replicator.replication.ReconfigureDestinationJob;
import com.vmware.h4.replicator.replication.ReconfigureDisksDestinationJob;
import com.vmware.h4.replicator.replication.ReconfigureDisksSourceJob;
import com.vmware.h4.replicator.replication.ReconfigureSourceJob;
import com.vmware.h4.replicator.replication.ReplicatorRecoveredVmStorageProfileJob;
import com.vmware.h4.replicator.replication.SeedVmPlacementPrepareJob;
import com.vmware.h4.replicator.replication.SetupDestinationJob;
import com.vmware.h4.replicator.replication.SetupSourceJob;
import com.vmware.h4.replicator.replication.SourceVmUnregisterJob;
import com.vmware.h4.replicator.replication.StartMoveReplicaDestinationJob;
import com.vmware.h4.replicator.replication.SyncSourceJob;
import com.vmware.h4.replicator.replication.UpdateRecoverySettingsDestinationJob;
import com.vmware.h4.replicator.replication.WaitMoveReplicaDestinationJob;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so the container supplies the instance and fills the four
 * protected fields. Subclasses can reach those fields directly and override currentOwner to change
 * who owns started jobs.
 */
@Component
public class JobFactory {
   
   /**
    * Used as a job factory: getBean with extra arguments passes them to a constructor or factory
    * method of the requested bean, so their count, order and types must match one of them. A new
    * job per call depends on those job beans being prototype-scoped.
    */
   @Autowired
   protected ApplicationContext appCtx;

   /**
    * Starts each job and returns the engine-side task that apiTaskConverter turns into an ApiTask.
    * regenerateReplicatorCertificate also passes it into the job it constructs.
    */
   @Autowired
   protected JobEngine jobEngine;

   /**
    * Turns the engine's task for a started job into the ApiTask returned by the executing methods.
    * The ApiTask's generic result type follows from the job's own result type at each call site.
    */
   @Autowired
   protected TaskToApiTaskConverter apiTaskConverter;

   /**
    * Source of the principal recorded as the owner of each started job. Every method reads it
    * through currentOwner, except regenerateReplicatorCertificate, which reads it directly.
    */
   @Autowired
   protected SecurityHolder securityHolder;

   /**
    * Builds a SetupSourceJob from the source settings and the optional on-prem auth, starts it as
    * the current principal, and returns its task, whose result is a SourceReplicationState. The
    * Optional is handed to the job as is, so an empty value reaches the job unchanged.
    */
   public ApiTask<SourceReplicationState> setupSourceJob(SourceSettings setupSource,
         Optional<String> onPremAuth) {
      SetupSourceJob job = appCtx.getBean(SetupSourceJob.class, setupSource, onPremAuth);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Destination counterpart of setupSourceJob, with the same settings-plus-optional-auth argument
    * shape. Its task result is a SetupDestinationResponse rather than a replication state.
    */
   public ApiTask<SetupDestinationResponse> setupDestinationJob(DestinationSettings settings,
         Optional<String> onPremAuth) {
      SetupDestinationJob job = appCtx.getBean(SetupDestinationJob.class, settings, onPremAuth);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Builds the destroy job without starting it. Callers that must run it inside their own flow,
    * or with other engine options, use this instead of destroyDestinationJob.
    */
   public Job<Void> mkDestroyDestinationJob(String replicationId, StopDestinationSettings settings) {
      return appCtx.getBean(DestroyDestinationJob.class, replicationId, settings);
   }

   /**
    * Delegates construction to mkDestroyDestinationJob, so the started job and the built-only job
    * are made the same way.
    */
   public ApiTask<Void> destroyDestinationJob(String replicationId, StopDestinationSettings settings) {
      return apiTaskConverter
            .toApiTask(jobEngine.execute(currentOwner(), mkDestroyDestinationJob(replicationId, settings)));
   }

   public ApiTask<Void> destroySourceJob(String replicationId) {
      DestroySourceJob job = appCtx.getBean(DestroySourceJob.class, replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * The trailing true is the only thing that sets this apart from failoverTestJob. That method
    * passes false to the same FailoverDestinationJob with otherwise identical arguments, so
    * flipping the literal swaps which kind of recovery runs.
    */
   public ApiTask<DestinationReplicationState> failoverJob(String hbrGroupId,
         DestinationRecoverySettings recoverySettings) {
      FailoverDestinationJob job = appCtx.getBean(FailoverDestinationJob.class, hbrGroupId,
            recoverySettings, true);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<DestinationReplicationState> failoverTestJob(String hbrGroupId,
         DestinationRecoverySettings recoverySettings) {
      FailoverDestinationJob job = appCtx.getBean(FailoverDestinationJob.class, hbrGroupId,
            recoverySettings, false);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Builds the job through mkCleanupFailoverDestinationJob instead of calling getBean here. The
    * executed job therefore matches the one that callers of the builder get.
    */
   public ApiTask<DestinationReplicationState> cleanupFailoverTestJob(String replicationId) {
      CleanupFailoverDestinationJob job = mkCleanupFailoverDestinationJob(replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<RecoverySettings> updateDestinationRecoverySettingsJob(String replicationId,
         RecoverySettings recoverySettings) {
      UpdateRecoverySettingsDestinationJob job = appCtx.getBean(UpdateRecoverySettingsDestinationJob.class, replicationId, recoverySettings);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));

   }

   /**
    * The whole map of replication id to settings goes into one job. The result is one task with
    * one BulkRecoverySettingsValidationResponse, not one task per entry.
    */
   public ApiTask<BulkRecoverySettingsValidationResponse> bulkValidateRecoverySettingsJob(Map<String, RecoverySettings> replicationToRecoverySettings) {
    BulkValidateRecoverySettingsJob job = appCtx.getBean(BulkValidateRecoverySettingsJob.class, replicationToRecoverySettings);
    return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Every id in the set is handled by a single job under one shared RecoveryType. The task result
    * is a set of ValidationResult values.
    */
   public ApiTask<Set<ValidationResult>> replicationRecoveryValidationJob(Set<String> replicationIds,
                                                                          RecoveryType recoveryType) {
      ReplicationRecoveryValidationJob job = appCtx.getBean(ReplicationRecoveryValidationJob.class,
                                                            replicationIds, recoveryType);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Built-only form used by cleanupFailoverTestJob. It takes only the replication id, so callers
    * that start the job themselves need no other settings.
    */
   public CleanupFailoverDestinationJob mkCleanupFailoverDestinationJob(String replicationId) {
      return appCtx.getBean(CleanupFailoverDestinationJob.class, replicationId);

   }

   public ApiTask<SyncRequestResult> syncSourceJob(String replicationId) {
      SyncSourceJob syncJob = appCtx.getBean(SyncSourceJob.class, replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), syncJob));
   }

   /**
    * PauseResumeSourceJob takes the boolean first and the replication id second. Passing true here
    * and false in resumeSourceJob is the sole difference between pause and resume.
    */
   public ApiTask<SourceReplicationState> pauseSourceJob(String replicationId) {
      PauseResumeSourceJob pauseJob = appCtx.getBean(PauseResumeSourceJob.class, true, replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), pauseJob));
   }

   public ApiTask<SourceReplicationState> resumeSourceJob(String replicationId) {
      PauseResumeSourceJob resumeJob = appCtx.getBean(PauseResumeSourceJob.class, false, replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), resumeJob));
   }

   /**
    * Uses the same flag-first argument order as the source variant, applied to
    * PauseResumeDestinationJob: true here, false in resumeDestinationJob.
    */
   public ApiTask<DestinationReplicationState> pauseDestinationJob(String replicationId) {
      PauseResumeDestinationJob pauseJob = appCtx.getBean(PauseResumeDestinationJob.class, true, replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), pauseJob));
   }

   public ApiTask<DestinationReplicationState> resumeDestinationJob(String replicationId) {
      PauseResumeDestinationJob resumeJob = appCtx.getBean(PauseResumeDestinationJob.class, false, replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), resumeJob));
   }

   /**
    * Runs the job built by mkReconfigureSourceJob, so both entry points share one construction
    * path.
    */
   public ApiTask<SourceReplicationState> reconfigureSourceJob(String replicationId,
         ReconfigureSourceReplicatorSettings settings) {
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), mkReconfigureSourceJob(replicationId, settings)));
   }

   public ReconfigureSourceJob mkReconfigureSourceJob(String replicationId,
         ReconfigureSourceReplicatorSettings settings) {
      return appCtx.getBean(ReconfigureSourceJob.class, replicationId, settings);
   }

   /**
    * The destination reconfigure has no mk builder and is always built and started together here.
    * Its task result is the DestinationReplicationState.
    */
   public ApiTask<DestinationReplicationState> reconfigureDestinationJob(String replicationId,
         ReconfigureDestinationReplicatorSettings settings) {
      ReconfigureDestinationJob reconfigureJob = appCtx.getBean(ReconfigureDestinationJob.class,
            replicationId, settings);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), reconfigureJob));
   }

   public ApiTask<Void> reconfigureDisksSourceJob(String replicationId, DiskSourceSettings settings) {
      ReconfigureDisksSourceJob reconfigureJob = appCtx.getBean(ReconfigureDisksSourceJob.class,
            replicationId, settings);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), reconfigureJob));
   }

   /**
    * Disk reconfiguration reports differently on each side. The source job's task carries no
    * value, while this destination job's task carries a SetupDestinationResponse.
    */
   public ApiTask<SetupDestinationResponse> reconfigureDisksDestinationJob(String replicationId,
         DiskDestinationSettings settings) {
      ReconfigureDisksDestinationJob reconfigureJob = appCtx.getBean(ReconfigureDisksDestinationJob.class,
            replicationId, settings);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), reconfigureJob));
   }

   /**
    * Keyed by vcId and vmId instead of a replication id, so it can run before any replication
    * record exists for the VM. The task result is PlacementInfo.
    */
   public ApiTask<PlacementInfo> seedVmPlacementPrepareJob(String vcId, String vmId) {
      SeedVmPlacementPrepareJob job = appCtx.getBean(SeedVmPlacementPrepareJob.class, vcId, vmId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<Void> sourceVmUnregisterJob(String replicationId) {
      SourceVmUnregisterJob job = appCtx.getBean(SourceVmUnregisterJob.class, replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * The owner argument goes into the job itself, while the task is still owned by currentOwner().
    * The two values are independent and may differ.
    */
   public ApiTask<SupportBundleInfo> supportBundleJob(UUID bundleId, String owner) {
      ReplicatorSupportBundleJob job = appCtx.getBean(ReplicatorSupportBundleJob.class, bundleId, owner);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<Void> supportBundleRemovalJob(UUID bundleId) {
      ReplicatorSupportBundleRemovalJob job = appCtx.getBean(ReplicatorSupportBundleRemovalJob.class, bundleId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Returns the job typed only as Job<DetachedReplication>, which is enough for a caller to start
    * it and read the detached replication from the result.
    */
   public Job<DetachedReplication> mkDetachDestinationJob(String replicationId) {
      return appCtx.getBean(DetachDestinationJob.class, replicationId);
   }

   public ApiTask<DetachedReplication> detachDestinationJob(String replicationId) {
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), mkDetachDestinationJob(replicationId)));
   }

   /**
    * Looks the job up by the bean name "attachReplicationJob" and casts the result. If that name
    * were bound to a bean of another type, the cast would throw ClassCastException before anything
    * starts. The four arguments reach that bean's constructor in this order.
    */
   public ApiTask<DestinationReplicationState> attachDestinationJob(
         AttachDestinationSettings attachSettings,
         DetachedReplication replication,
         LwdSettings srcLwdSettings,
         VmConfigInfo vmConfigInfo) {
      AttachDestinationJob job = (AttachDestinationJob) appCtx.getBean("attachReplicationJob",
            attachSettings, replication, srcLwdSettings, vmConfigInfo);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<DestinationReplicationState> reattachDestinationJob(AttachDestinationSettings attachSettings) {
      ReattachDestinationJob job = mkReattachDestinationJob(attachSettings);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Same named lookup and cast as attachDestinationJob, using "reattachReplicationJob" with the
    * settings as the only constructor argument.
    */
   public ReattachDestinationJob mkReattachDestinationJob(final AttachDestinationSettings settings) {
      return (ReattachDestinationJob) appCtx.getBean("reattachReplicationJob", settings);
   }

   public ApiTask<DetachSourceResponse> detachSourceJob(String replicationId) {
      DetachSourceJob job = appCtx.getBean(DetachSourceJob.class, replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<SourceReplicationState> attachSourceJob(SourceSettings attachSettings) {
      AttachSourceJob job = appCtx.getBean(AttachSourceJob.class, attachSettings);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<Void> disableFilter(String replicationId) {
      DisableFilterJob job = appCtx.getBean(DisableFilterJob.class, replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Starts the job built by mkDisableVmFilter, which is addressed by manager id plus vcId and
    * vmId, not by a replication id.
    */
   public ApiTask<Void> disableVmFilter(UUID managerId, String vcId, String vmId) {
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), mkDisableVmFilter(managerId, vcId, vmId)));
   }

   public DisableVmFilterJob mkDisableVmFilter(UUID managerId, String vcId, String vmId) {
      return appCtx.getBean(DisableVmFilterJob.class, managerId, vcId, vmId);
   }

   public ApiTask<StartMoveReplicaDestinationResponse> startMoveReplicaDestinationJob(String replicationId,
         ReplicationPlacement settings) {
      StartMoveReplicaDestinationJob job = appCtx.getBean(StartMoveReplicaDestinationJob.class, replicationId, settings);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * The hbrTaskId is passed straight into WaitMoveReplicaDestinationJob. This factory does not
    * tie it to any earlier startMoveReplicaDestinationJob call, so the caller must supply the
    * matching id.
    */
   public ApiTask<Void> waitMoveReplicaDestinationJob(String replicationId, String hbrTaskId) {
      WaitMoveReplicaDestinationJob job = appCtx.getBean(WaitMoveReplicaDestinationJob.class, replicationId,
            hbrTaskId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Receives a ReplicaMoveContext from the caller and returns the destination state once the job
    * finishes. The factory itself keeps no move state between the start, wait and finish calls.
    */
   public ApiTask<DestinationReplicationState> finishMoveReplicaDestinationJob(String replicationId,
         ReplicaMoveContext moveContext) {
      FinishMoveReplicaDestinationJob job = appCtx.getBean(FinishMoveReplicaDestinationJob.class,
            replicationId, moveContext);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<Void> deleteSeedVmFiles(String replicationId, String vcId, String vmId) {
      DeleteSeedVmFilesJob job = appCtx.getBean(DeleteSeedVmFilesJob.class, replicationId, vcId, vmId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Starts the job built by mkPruneInstanceDestinationJob for one instance of one replication.
    * The task carries no result value.
    */
   public ApiTask<Void> pruneInstanceJob(String replicationId, String instanceId) {
      return apiTaskConverter.toApiTask(
            jobEngine.execute(currentOwner(), mkPruneInstanceDestinationJob(replicationId, instanceId)));
   }

   public PruneInstanceDestinationJob mkPruneInstanceDestinationJob(String replicationId, String instanceId) {
      return appCtx.getBean(PruneInstanceDestinationJob.class, replicationId, instanceId);
   }

   /**
    * Starts the job from mkArchiveInstanceJob. Unlike prune, its task reports
    * ReplicationInstanceDetails for the instance.
    */
   public ApiTask<ReplicationInstanceDetails> archiveInstanceJob(String replicationId, String instanceId) {
      return apiTaskConverter.toApiTask(
            jobEngine.execute(currentOwner(), mkArchiveInstanceJob(replicationId, instanceId)));
   }

   public ArchiveInstanceDestinationJob mkArchiveInstanceJob(String replicationId, String instanceId) {
      return appCtx.getBean(ArchiveInstanceDestinationJob.class, replicationId, instanceId);
   }

   /**
    * Built-only form used by unregisterInventoryVm, addressed by vcId and vmId.
    */
   public UnregisterInventoryVmJob mkUnregisterInventoryVmJob(String vcId, String vmId) {
      return appCtx.getBean(UnregisterInventoryVmJob.class, vcId, vmId);
   }

   public ApiTask<Void> unregisterInventoryVm(String vcId, String vmId) {
      UnregisterInventoryVmJob job = mkUnregisterInventoryVmJob(vcId, vmId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<Void> unregisterInventoryVmDisks(String vcId, String vmId) {
      UnregisterInventoryVmDisksJob job = appCtx.getBean(UnregisterInventoryVmDisksJob.class, vcId, vmId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * The long spaceRequirement is autoboxed into getBean's Object varargs. The job class must
    * therefore have a constructor that Spring can match to a Long in the third position.
    */
   public UpdateIndependentDiskJob mkUpdateIndependentDiskJob(String vcId, String vmId, long spaceRequirement) {
      UpdateIndependentDiskJob job = appCtx.getBean(UpdateIndependentDiskJob.class, vcId, vmId, spaceRequirement);
      return job;
   }

   public ApiTask<Void> updateIndependentDisk(String vcId, String vmId, long spaceRequirement) {
      UpdateIndependentDiskJob job = mkUpdateIndependentDiskJob(vcId, vmId, spaceRequirement);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * One job takes the whole bulk request, so the update runs as a single task instead of one per
    * disk.
    */
   public ApiTask<Void> bulkUpdateIndependentDisk(BulkUpdateIndependentDiskRequest bulkSpec) {
      BulkUpdateIndependentDiskJob job = appCtx.getBean(BulkUpdateIndependentDiskJob.class, bulkSpec);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Starts the job from mkCancelMoveReplicaDestinationJob. Its task reports the destination
    * state, as finishMoveReplicaDestinationJob does.
    */
   public ApiTask<DestinationReplicationState> cancelMoveReplicaDestinationJob(String replicationId) {
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), mkCancelMoveReplicaDestinationJob(replicationId)));
   }

   public CancelMoveReplicaDestinationJob mkCancelMoveReplicaDestinationJob(String replicationId) {
      return appCtx.getBean(CancelMoveReplicaDestinationJob.class, replicationId);
   }

   /**
    * Starts the job from mkExportInstanceDestinationJob. The task result is an
    * ExportInstanceResult.
    */
   public ApiTask<ExportInstanceResult> exportInstanceJob(String replicationId, ExportInstanceSettings settings) {
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(),
            mkExportInstanceDestinationJob(replicationId, settings)));
   }

   public ExportInstanceDestinationJob mkExportInstanceDestinationJob(String replicationId, ExportInstanceSettings settings) {
      return appCtx.getBean(ExportInstanceDestinationJob.class, replicationId, 
            settings);
   }

   /**
    * The forced flag is passed to the job unchanged as the third constructor argument.
    */
   public ApiTask<Void> powerOffInventoryVm(String vcId, String vmId, boolean forced) {
      PowerOffInventoryVmJob job = appCtx.getBean(PowerOffInventoryVmJob.class, vcId, vmId, forced);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Both pairCloud and repairCloud request PairJob. Spring chooses the constructor from the
    * arguments: only the request here, and cloudId plus a RepairWithCloudRequest in repairCloud.
    */
   public ApiTask<CloudDetails> pairCloud(PairWithCloudRequest request) {
      PairJob pairJob = appCtx.getBean(PairJob.class, request);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), pairJob));
   }

   /**
    * Unlike every other method here, this job is created with new instead of being taken from the
    * Spring context. It therefore receives only the three constructor arguments shown. Ownership
    * comes from securityHolder directly, so an override of currentOwner has no effect on this job.
    */
   public ApiTask<Void> regenerateReplicatorCertificate(
         final OsJobFactory osJobFactory, final String keystoreLocation) {
      return apiTaskConverter.toApiTask(jobEngine.execute(securityHolder.getPrincipal(),
            new RegenerateReplicatorCertificateJob(jobEngine, osJobFactory, keystoreLocation)));
   }

   public ApiTask<CloudDetails> repairCloud(UUID cloudId, RepairWithCloudRequest request) {
      PairJob pairJob = appCtx.getBean(PairJob.class, cloudId, request);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), pairJob));
   }

   /**
    * Builds UnpairJob from the cloud id and the credentials and starts it. The credentials are
    * handed to the job without being read here.
    */
   public ApiTask<Void> unpairCloud(UUID cloudId, CloudCredentials credentials) {
      UnpairJob unpairJob = appCtx.getBean(UnpairJob.class, cloudId, credentials);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), unpairJob));
   }

   /**
    * Takes no arguments, so the job bean is requested by type alone and carries no per-call input.
    */
   public ApiTask<ReplicatorHealthInfo> replicatorHealthInfoJob() {
      ReplicatorHealthInfoJob job = appCtx.getBean(ReplicatorHealthInfoJob.class);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Builds the nested CheckVcConnectivityJob for the given managerId and vcId without starting
    * it. Nothing in this factory starts that job type.
    */
   public ReplicatorHealthInfoJob.CheckVcConnectivityJob mkCheckVcConnectivityJob(UUID managerId, String vcId) {
      ReplicatorHealthInfoJob.CheckVcConnectivityJob job =
            appCtx.getBean(ReplicatorHealthInfoJob.CheckVcConnectivityJob.class, managerId, vcId);
      return job;
   }

   /**
    * The password and both flags reach the job in this order. Because isScheduled and isPrivate
    * are both booleans, swapping them would still compile but change what the job does.
    */
   public ReplicatorBackupJob mkBackupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
      return appCtx.getBean(ReplicatorBackupJob.class, backupId, password, isScheduled, isPrivate);
   }

   public ApiTask<BackupInfo> backupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
      ReplicatorBackupJob job = mkBackupJob(backupId, password, isScheduled, isPrivate);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * The same positional-boolean caution applies here: isPrivate comes before keepDbRecord.
    */
   public ReplicatorBackupRemovalJob mkBackupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
      return appCtx.getBean(ReplicatorBackupRemovalJob.class, backupId, isPrivate, keepDbRecord);
   }

   public ApiTask<Void> backupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
      ReplicatorBackupRemovalJob job = mkBackupRemovalJob(backupId, isPrivate, keepDbRecord);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * The schedule spec goes to ReplicatorScheduledBackupJob as its only argument, and the task
    * result is ScheduledBackupInfo.
    */
   public ApiTask<ScheduledBackupInfo> scheduledBackupJob(BackupScheduleSpec backupScheduleSpec) {
      ReplicatorScheduledBackupJob job = appCtx.getBean(ReplicatorScheduledBackupJob.class, backupScheduleSpec);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Upload uses the execute overload that also takes a boolean and a JobListener, so the caller's
    * listener is handed to the engine along with this job. The null resourceId, isUpload true and
    * isPrivate false are fixed here.
    */
   public ApiTask<Void> fileUploadJob(FileServerSpec fileServerSpec, String filePath,
         JobListener<Void> jobListener) {
      FileUploadDeleteJob job = mkFileUploadDeleteJob(fileServerSpec, filePath, null, true, false);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), false, job, jobListener));
   }

   /**
    * Same job class as the upload, but with isUpload false. It is started through the plain
    * two-argument execute, so no listener is attached.
    */
   public ApiTask<Void> remoteFileDeleteJob(FileServerSpec fileServerSpec, String filePath) {
      FileUploadDeleteJob job = mkFileUploadDeleteJob(fileServerSpec, filePath, null, false, false);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Shared builder for uploads and deletes. The order fileServerSpec, filePath, resourceId,
    * isUpload, isPrivate must match a FileUploadDeleteJob constructor, and a null resourceId is
    * passed through as is.
    */
   public FileUploadDeleteJob mkFileUploadDeleteJob(FileServerSpec fileServerSpec, String filePath,
         String resourceId, boolean isUpload, boolean isPrivate) {
      return appCtx
            .getBean(FileUploadDeleteJob.class, fileServerSpec, filePath, resourceId, isUpload, isPrivate);
   }

   /**
    * The upload id and password go to RestoreJob unchanged. The task carries no result value.
    */
   public ApiTask<Void> restoreJob(String uploadId, String password) {
      RestoreJob job = appCtx.getBean(RestoreJob.class, uploadId, password);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Builds the job through mkReloadDestinationJob, so the started job and the built-only one
    * match.
    */
   public ApiTask<DestinationReplicationState> reloadDestinationJob(String replicationId) {
      ReloadDestinationJob job = mkReloadDestinationJob(replicationId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ReloadDestinationJob mkReloadDestinationJob(String replicationId) {
      return appCtx.getBean(ReloadDestinationJob.class, replicationId);
   }

   /**
    * The edgeId and config are forwarded to mkConfigureAutoEdgeNetworksJob. The task reports an
    * EdgeNetworkConfig.
    */
   public ApiTask<EdgeNetworkConfig> configureAutoEdgeNetworksJob(final UUID edgeId,
         final EdgeNetworkConfig config) {
      ConfigureAutoEdgeNetworksJob job = mkConfigureAutoEdgeNetworksJob(edgeId, config);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ConfigureAutoEdgeNetworksJob mkConfigureAutoEdgeNetworksJob(UUID edgeId, EdgeNetworkConfig config) {
      ConfigureAutoEdgeNetworksJob job = appCtx.getBean(ConfigureAutoEdgeNetworksJob.class,
            edgeId, config);
      return job;
   }

   /**
    * Delegates construction to mkConfigureAutoEdgeUplinkPortJob and reports the resulting
    * EdgeUplinkPort.
    */
   public ApiTask<EdgeUplinkPort> configureAutoEdgeUplinkPortJob(final UUID edgeId,
         final EdgeUplinkPort edgeUplinkPort) {
      ConfigureAutoEdgeUplinkPortJob job = mkConfigureAutoEdgeUplinkPortJob(edgeId, edgeUplinkPort);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ConfigureAutoEdgeUplinkPortJob mkConfigureAutoEdgeUplinkPortJob(final UUID edgeId,
         final EdgeUplinkPort edgeUplinkPort) {
      return appCtx.getBean(ConfigureAutoEdgeUplinkPortJob.class, edgeId, edgeUplinkPort);
   }

   /**
    * Needs only the edge id. There is no mk builder, so this job can only be started through this
    * method.
    */
   public ApiTask<Void> deleteAutoEdgeUplinkPortJob(final UUID edgeId) {
      DeleteAutoEdgeUplinkPortJob job = appCtx.getBean(DeleteAutoEdgeUplinkPortJob.class, edgeId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * The cloudAuth string is handed to the job as given, with the edge id and create spec. This
    * factory neither reads nor checks it.
    */
   public ApiTask<ClientSession> createL2VpnClientSessionJob(final UUID autonomousEdgeId,
         final String cloudAuth,
         final ClientSessionCreateSpec createSpec) {
      final L2VpnCreateClientSessionJob createSessionJob =
            appCtx.getBean(L2VpnCreateClientSessionJob.class, autonomousEdgeId,
                  cloudAuth,
                  createSpec);
      return apiTaskConverter.toApiTask(
            jobEngine.execute(currentOwner(), createSessionJob));
   }

   /**
    * The client session id sits between the edge id and cloudAuth. This order must match the
    * L2VpnUpdateClientSessionJob constructor, since Spring matches arguments by position.
    */
   public ApiTask<ClientSession> updateL2VpnClientSessionJob(final UUID autonomousEdgeId, final String clientSessionId,
         final String cloudAuth,
         final ClientSessionUpdateSpec updateSpec) {
      final L2VpnUpdateClientSessionJob updateSessionJob =
            appCtx.getBean(L2VpnUpdateClientSessionJob.class, autonomousEdgeId, clientSessionId,
                  cloudAuth,
                  updateSpec);
      return apiTaskConverter.toApiTask(
            jobEngine.execute(currentOwner(), updateSessionJob));
   }

   /**
    * Unlike create and update, delete takes no cloudAuth, only the edge id and session id.
    */
   public ApiTask<Void> deleteL2VpnClientSessionJob(final UUID autonomousEdgeId, final String clientSessionId) {
      final L2VpnDeleteClientSessionJob deleteSessionJob =
            appCtx.getBean(L2VpnDeleteClientSessionJob.class, autonomousEdgeId, clientSessionId);
      return apiTaskConverter.toApiTask(
            jobEngine.execute(currentOwner(), deleteSessionJob));
   }

   /**
    * Forwards the replication id and storage profile request to the job. The task carries no
    * result value.
    */
   public ApiTask<Void> replicatorRecoveredVmStorageProfileJob(String replicationId, RecoveryStorageProfileSettings request) {
      final ReplicatorRecoveredVmStorageProfileJob job =
              appCtx.getBean(ReplicatorRecoveredVmStorageProfileJob.class, replicationId, request);
      return apiTaskConverter.toApiTask(
                      jobEngine.execute(currentOwner(), job));
   }

   /**
    * Protected so that a subclass can change which principal owns started jobs. Every execute call
    * in this class goes through it except the one in regenerateReplicatorCertificate.
    */
   protected String currentOwner() {
      return securityHolder.getPrincipal();
   }
}
