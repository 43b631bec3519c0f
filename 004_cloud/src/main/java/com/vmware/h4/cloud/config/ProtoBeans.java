/*
 * Registers Spring factory methods that build the program's job objects. Every method here is a
 * prototype-scoped @Bean that passes its parameters, in the same order, straight to one job
 * constructor and returns the new instance. Because the scope is prototype, each request to the
 * container runs the method again and yields a fresh job, so no job state is shared between
 * requests, and Spring runs no destruction callbacks on these objects. The parameters are request
 * values such as IDs, settings objects and flags rather than other beans, so they are supplied
 * with the bean request, for example through getBean(name, args...). Several bean names are shared
 * by overloaded methods, and Spring picks the overload whose parameter list fits the supplied
 * arguments. The class holds no fields, so these methods can be called in any order.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.cloud.api.model.SupportBundleRequest;
import com.vmware.h4.cloud.api.model.configuration.ConfigureColdMigrationsRequest;
import com.vmware.h4.cloud.api.model.peer.VappSettingsRequest;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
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
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionCreateSpec;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionUpdateSpec;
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
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.api.PeerCookie;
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
import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.backup.FileUploadDeleteJob;
import com.vmware.h4.common.backup.RestoreJob;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.peer.NewSiteRequest;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.recoveryplan.job.RecoveryPlanReplicationRecoveryJobWrapper;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4dm.client.ColdMigration;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class ProtoBeans {

   /**
    * Two overloads share the name startVmReplication and take three arguments each, so only the
    * runtime type of the second one tells them apart. Example: getBean("startVmReplication",
    * settings, true, Optional.empty()) matches this boolean form, while passing a String such as
    * "vapp-1" in that position matches the next one.
    */
   @Bean("startVmReplication")
   @Scope("prototype")
   public VmReplicationJob startVmReplicationJob(CloudReplicationSettings settings,
         boolean isReplicationReversed, Optional<String> onPremAuth) {
      return new VmReplicationJob(settings, isReplicationReversed, onPremAuth);
   }

   /**
    * Takes parentVappReplicationId in place of the boolean; keep the second parameter's type
    * distinct from the sibling overload, or the shared bean name can no longer be resolved by
    * argument type.
    */
   @Bean("startVmReplication")
   @Scope("prototype")
   public VmReplicationJob startVmReplicationJob(CloudReplicationSettings settings,
         String parentVappReplicationId, Optional<String> onPremAuth) {
      return new VmReplicationJob(settings, parentVappReplicationId, onPremAuth);
   }

   /**
    * Builds a failover job for one VM replication; replicationId and the settings object go to the
    * constructor unchanged, and this method checks neither.
    */
   @Bean
   @Scope("prototype")
   public VmFailoverJob vmFailoverJob(String replicationId,
         VmFailoverSettings vmFailoverSettings) {
      return new VmFailoverJob(replicationId, vmFailoverSettings);
   }

   /**
    * Same shape as vmFailoverJob but for the Vc replication type and its VcFailoverSettings; the
    * bean name defaults to the method name, vcFailoverJob.
    */
   @Bean
   @Scope("prototype")
   public VcFailoverJob vcFailoverJob(String replicationId,
         VcFailoverSettings vcFailoverSettings) {
      return new VcFailoverJob(replicationId, vcFailoverSettings);
   }

   /**
    * Constructs a job for failover test of a VM replication.
    */
   @Bean
   @Scope("prototype")
   public VmFailoverTestJob failoverTestVmReplicationJob(String replicationId,
         VmFailoverTestSettings vmFailoverTestSettings) {
      // The bean name is the method name, failoverTestVmReplicationJob, not the job class name, so
      // lookups by name must use that.
      return new VmFailoverTestJob(replicationId, vmFailoverTestSettings);
   }

   /**
    * Vc counterpart of the VM failover test factory above, taking VcFailoverTestSettings and
    * requested by the name failoverTestVcReplicationJob.
    */
   @Bean
   @Scope("prototype")
   public VcFailoverTestJob failoverTestVcReplicationJob(String replicationId,
         VcFailoverTestSettings vcFailoverTestSettings) {
      return new VcFailoverTestJob(replicationId, vcFailoverTestSettings);
   }

   /**
    * Constructs a job to clean-up a test failover job.
    */
   @Bean("vmCleanupFailoverTestJob")
   @Scope("prototype")
   public VmCleanupFailoverTestJob vmCleanupFailoverTestJob(String replicationId) {
      // This one-argument form shares the name vmCleanupFailoverTestJob with the next overload;
      // supplying only replicationId selects it.
      return new VmCleanupFailoverTestJob(replicationId);
   }

   /**
    * Two-argument form of the same bean name; adding the isPrivate flag to the request selects
    * this overload, and the flag goes to the job unchanged.
    */
   @Bean("vmCleanupFailoverTestJob")
   @Scope("prototype")
   public VmCleanupFailoverTestJob vmCleanupFailoverTestJob(String replicationId, boolean isPrivate) {
      return new VmCleanupFailoverTestJob(replicationId, isPrivate);
   }

   /**
    * No explicit name is given, so both vcCleanupFailoverTestJob overloads register under the
    * method name, and the argument count, one or two, decides which one runs.
    */
   @Bean
   @Scope("prototype")
   public VcCleanupFailoverTestJob vcCleanupFailoverTestJob(String replicationId) {
      return new VcCleanupFailoverTestJob(replicationId);
   }

   /**
    * Adds isPrivate, mirroring the two-argument VM cleanup overload above.
    */
   @Bean
   @Scope("prototype")
   public VcCleanupFailoverTestJob vcCleanupFailoverTestJob(String replicationId, boolean isPrivate) {
      return new VcCleanupFailoverTestJob(replicationId, isPrivate);
   }


   /**
    * Builds a vApp replication start job from the settings, the chosen DataEngine and the optional
    * on-prem credential; an absent credential is expressed as Optional.empty().
    */
   @Bean
   @Scope("prototype")
   public VappReplicationJob startVappReplicationJob(CloudReplicationSettings settings, DataEngine dataEngine, Optional<String> onPremAuth) {
      return new VappReplicationJob(settings, dataEngine, onPremAuth);
   }

   /**
    * removeSeedDisks and storeDeletedReplication are both booleans and are passed on in this order. If a caller
    * swaps them, the call still compiles and resolves to this method but changes the meaning. The
    * same applies to the other jobs that take adjacent flags.
    */
   @Bean("stopVmReplication")
   @Scope("prototype")
   public VmStopJob stopVmReplicationJob(String replicationId,
         boolean removeSeedDisks,
         boolean storeDeletedReplication) {
      return new VmStopJob(replicationId, removeSeedDisks, storeDeletedReplication);
   }

   /**
    * One factory serves both directions: the pause flag is the only argument besides the
    * replication ID, and its effect is decided inside VmPauseResumeJob.
    */
   @Bean
   @Scope("prototype")
   public VmPauseResumeJob pauseVmReplicationJob(String replicationId, boolean pause) {
      return new VmPauseResumeJob(replicationId, pause);
   }

   /**
    * Builds a sync job for a single VM replication from its ID alone.
    */
   @Bean
   @Scope("prototype")
   public VmSyncJob syncVmReplicationJob(final String replicationId) {
      return new VmSyncJob(replicationId);
   }

   /**
    * Takes two String IDs in a row, replicationId then instanceId; swapping them still compiles
    * and resolves, so callers must keep this order.
    */
   @Bean
   @Scope("prototype")
   public PruneInstanceJob pruneInstanceJob(final String replicationId, final String instanceId) {
      return new PruneInstanceJob(replicationId, instanceId);
   }

   /**
    * Builds the VmConfigureRtVmJob for one replication ID; the vApp counterpart follows.
    */
   @Bean
   @Scope("prototype")
   public VmConfigureRtVmJob configureRtVmJob(final String replicationId) {
      return new VmConfigureRtVmJob(replicationId);
   }

   /**
    * vApp counterpart of configureRtVmJob, built from the vApp replication ID only.
    */
   @Bean
   @Scope("prototype")
   public VappConfigureRtVappJob configureRtVappJob(final String replicationId) {
      return new VappConfigureRtVappJob(replicationId);
   }

   /**
    * Same pattern as pauseVmReplicationJob, here with the flag named paused; the boolean is handed
    * over unchanged.
    */
   @Bean
   @Scope("prototype")
   public VappPauseResumeJob pauseVappReplicationJob(final String replicationId, final boolean paused) {
      return new VappPauseResumeJob(replicationId, paused);
   }

   /**
    * vApp counterpart of syncVmReplicationJob.
    */
   @Bean
   @Scope("prototype")
   public VappSyncJob syncVappReplicationJob(final String replicationId) {
      return new VappSyncJob(replicationId);
   }


   /**
    * Unlike the VM and Vc stop factories, this one takes no seed-disk or store flags; only the
    * replication ID reaches VappStopJob.
    */
   @Bean
   @Scope("prototype")
   public VappStopJob stopVappReplicationJob(final String replicationId) {
      return new VappStopJob(replicationId);
   }

   /**
    * vmJobConverter is passed through untouched; it maps a Job<SingleVmReplicationInfo> to another
    * job of the same type, and the same function type is taken by the planned-migration,
    * failover-test and cleanup vApp factories below.
    */
   @Bean
   @Scope("prototype")
   public VappFailoverJob failoverVappReplicationJob(final String replicationId,
         final VappReplicationFailoverSettings vappFailoverSettings,
         final Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
      return new VappFailoverJob(replicationId, vappFailoverSettings, vmJobConverter);
   }

   /**
    * Shares the name vmPlannedMigrationJob with the next method; a request with two arguments
    * lands here, and one with a third boolean lands on the overload that also sets
    * isAutomaticallyTriggered.
    */
   @Bean("vmPlannedMigrationJob")
   @Scope("prototype")
   public VmPlannedMigrationJob vmPlannedMigrationJob(final String replicationId,
                                                      final VmPlannedMigrationSettings vmFailoverSettings) {
      return new VmPlannedMigrationJob(replicationId, vmFailoverSettings);
   }

   /**
    * Three-argument form; the trailing boolean is forwarded as isAutomaticallyTriggered after the
    * settings.
    */
   @Bean("vmPlannedMigrationJob")
   @Scope("prototype")
   public VmPlannedMigrationJob vmPlannedMigrationJob(final String replicationId,
         final VmPlannedMigrationSettings vmFailoverSettings, final boolean isAutomaticallyTriggered) {
      return new VmPlannedMigrationJob(replicationId, vmFailoverSettings, isAutomaticallyTriggered);
   }

   /**
    * Vc planned migration built from the replication ID and VcPlannedMigrationSettings; it has no
    * isAutomaticallyTriggered variant.
    */
   @Bean
   @Scope("prototype")
   public VcPlannedMigrationJob vcPlannedMigrationJob(final String replicationId,
         final VcPlannedMigrationSettings vcMigrationSettings) {
      return new VcPlannedMigrationJob(replicationId, vcMigrationSettings);
   }

   /**
    * Three-argument form of migrateVappReplicationJob; the four-argument overload below inserts
    * the isAutomaticallyTriggered boolean in second place, so the argument count selects between
    * them.
    */
   @Bean
   @Scope("prototype")
   public VappPlannedMigrationJob migrateVappReplicationJob(final String replicationId,
      final VappReplicationPlannedMigrationSettings vappMigrationSettings,
      final Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
      return new VappPlannedMigrationJob(replicationId, vappMigrationSettings, vmJobConverter);
   }

   /**
    * Constructs a job for planned migration of a vApp replication.
    * @param replicationId ID of the local vApp replication.
    * @param isAutomaticallyTriggered Flag that indicates whether the migration was triggered automatically.
    * @param vappMigrationSettings Settings for the job.
    * @param vmJobConverter Function that converts the jobs for the components of the vApp replication.
    * @return Fully constructed job.
    */
   @Bean
   @Scope("prototype")
   public VappPlannedMigrationJob migrateVappReplicationJob(final String replicationId,
                                                            final boolean isAutomaticallyTriggered,
                                                            final VappReplicationPlannedMigrationSettings vappMigrationSettings,
                                                            final Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
      // The boolean sits second here, before the settings, unlike vmPlannedMigrationJob where it
      // comes last; callers must follow each factory's own order.
      return new VappPlannedMigrationJob(replicationId, isAutomaticallyTriggered, vappMigrationSettings, vmJobConverter);
   }

   /**
    * vApp failover test
    *
    * @param replicationId vApp replication ID
    * @param vappFailoverTestSettings vApp failover test settings
    * @param vmJobConverter vApp replication function to convert child jobs
    * @return the test failover job
    */
   @Bean
   @Scope("prototype")
   public VappFailoverTestJob failoverTestVappReplicationJob(final String replicationId,
                                                             final VappReplicationFailoverTestSettings vappFailoverTestSettings,
                                                             final Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
      // Has no overload, so the name failoverTestVappReplicationJob always resolves to this single
      // method.
      return new VappFailoverTestJob(replicationId, vappFailoverTestSettings, vmJobConverter);
   }

   /**
    * Cleanup needs no settings object: only the replication ID and the child-job converter reach
    * VappCleanupFailoverTestJob.
    */
   @Bean
   @Scope("prototype")
   public VappCleanupFailoverTestJob cleanupFailoverTestVappReplicationJob(final String replicationId,
                                                                           final Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
      return new VappCleanupFailoverTestJob(replicationId, vmJobConverter);
   }

   /**
    * The bean name reverseReplicationJob builds a VmReverseJob; unlike the Vc and vApp reverse
    * factories it takes no onPremAuth.
    */
   @Bean
   @Scope("prototype")
   public VmReverseJob reverseReplicationJob(final String replicationId) {
      return new VmReverseJob(replicationId);
   }

   /**
    * Vc reverse is built as a source-side job here and a destination-side job next; both carry the
    * optional on-prem credential.
    */
   @Bean
   @Scope("prototype")
   public VcSourceReverseJob vcSourceReverseJob(final String replicationId, Optional<String> onPremAuth) {
      return new VcSourceReverseJob(replicationId, onPremAuth);
   }

   /**
    * Destination-side partner of vcSourceReverseJob, with identical parameters.
    */
   @Bean
   @Scope("prototype")
   public VcDestinationReverseJob vcDestinationReverseJob(final String replicationId, Optional<String> onPremAuth) {
      return new VcDestinationReverseJob(replicationId, onPremAuth);
   }

   /**
    * vApp reverse job built from the vApp replication ID and the optional on-prem credential.
    */
   @Bean
   @Scope("prototype")
   public VappReverseJob reverseVappReplicationJob(final String vAppReplicationId, Optional<String> onPremAuth) {
      return new VappReverseJob(vAppReplicationId, onPremAuth);
   }

   /**
    * Keyed by vcdVmId rather than by a replication ID.
    */
   @Bean
   @Scope("prototype")
   public SourceVmDetailsJob sourceVmDetailsJob(final String vcdVmId) {
      return new SourceVmDetailsJob(vcdVmId);
   }

   /**
    * Reconfigures one VM replication with C4ReplicationReconfigureSettings; the same settings type
    * feeds the Vc, vApp and SLA-profile reconfigure factories.
    */
   @Bean
   @Scope("prototype")
   public VmReconfigureJob vmReconfigureJob(final String replicationId,
         final C4ReplicationReconfigureSettings settings) {
      return new VmReconfigureJob(replicationId, settings);
   }

   /**
    * The excludedDisks list reference goes to the job as is; this method makes no copy of it.
    */
   @Bean
   @Scope("prototype")
   public VmReconfigureDisksJob vmReconfigureDisksJob(final String replicationId,
                                               final List<Integer> excludedDisks) {
      return new VmReconfigureDisksJob(replicationId, excludedDisks);
   }

   /**
    * Vc variant of vmReconfigureJob with the same two parameters.
    */
   @Bean
   @Scope("prototype")
   public VcReconfigureJob vcReconfigureJob(final String replicationId,
         final C4ReplicationReconfigureSettings settings) {
      return new VcReconfigureJob(replicationId, settings);
   }

   /**
    * vApp variant; the bean name is vAppReconfigureJob with a capital A, matching the method name
    * exactly.
    */
   @Bean
   @Scope("prototype")
   public VappReconfigureJob vAppReconfigureJob(final String replicationId,
         final C4ReplicationReconfigureSettings settings) {
      return new VappReconfigureJob(replicationId, settings);
   }


   /**
    * Builds one job for a list of vApp replication IDs under slaProfileId and org with one
    * settings object; slaProfileId and org are two Strings side by side, so their order must be
    * kept when requesting the bean.
    */
   @Bean
   @Scope("prototype")
   public VappReconfigureSlaProfileJob vAppReconfigureSlaProfileJob(
      final String slaProfileId, final String org, final List<String> vappReplicationIds,
      final C4ReplicationReconfigureSettings reconfigureSettings) {
      return new VappReconfigureSlaProfileJob(slaProfileId, org, vappReplicationIds, reconfigureSettings);
   }

   /**
    * VM counterpart of vAppReconfigureSlaProfileJob, with the same parameter order: slaProfileId,
    * org, ID list, settings.
    */
   @Bean
   @Scope("prototype")
   public VmReconfigureSlaProfileJob vmReconfigureSlaProfileJob(
      final String slaProfileId,
      final String org,
      final List<String> vmReplicationIds,
      final C4ReplicationReconfigureSettings reconfigureSettings
   ) {
      return new VmReconfigureSlaProfileJob(slaProfileId, org, vmReplicationIds, reconfigureSettings);
   }

   /**
    * Takes a map from String keys to Integer lists, for example {"vm-a": [1, 2]}, rather than the
    * single list used by vmReconfigureDisksJob; the map reference is forwarded without a copy.
    */
   @Bean
   @Scope("prototype")
   public VappReconfigureDisksJob vAppReconfigureDisksJob(final String replicationId,
                                                          final Map<String, List<Integer>> vmExcludedDisksIds) {
      return new VappReconfigureDisksJob(replicationId, vmExcludedDisksIds);
   }

   /**
    * Applies StorageProfileSettings to one VM replication.
    */
   @Bean
   @Scope("prototype")
   public VmStorageProfileJob vmStorageProfileJob(final String replicationId,
         final StorageProfileSettings storageProfileSettings) {
      return new VmStorageProfileJob(replicationId, storageProfileSettings);
   }

   /**
    * Bulk form keyed by vimServerInstanceUuid, datastoreMoref and storageProfileId, three Strings
    * in a row; the factory forwards them positionally, so a swapped order goes unnoticed here.
    */
   @Bean
   @Scope("prototype")
   public VmBulkStorageProfileJob vmBulkStorageProfileJob(String vimServerInstanceUuid,
                                                          String datastoreMoref,
                                                          String storageProfileId) {
      return new VmBulkStorageProfileJob(vimServerInstanceUuid, datastoreMoref, storageProfileId);
   }

   /**
    * vApp storage profile job, built from the replication ID and VappStorageProfileSettings.
    */
   @Bean
   @Scope("prototype")
   public VappStorageProfileJob vappStorageProfileJob(final String replicationId,
                                                      final VappStorageProfileSettings vappStorageProfileSettings) {
      return new VappStorageProfileJob(replicationId, vappStorageProfileSettings);
   }

   /**
    * The powerOffVms flag is passed unchanged to UndeployVappJob.
    */
   @Bean
   @Scope("prototype")
   public UndeployVappJob undeployVappJob(final String vappId, final boolean powerOffVms) {
      return new UndeployVappJob(vappId, powerOffVms);
   }

   /**
    * One factory for both values of tag; the boolean goes to TagVappJob unchanged.
    */
   @Bean
   @Scope("prototype")
   public TagVappJob tagVappJob(final String vappId, final boolean tag) {
      return new TagVappJob(vappId, tag);
   }

   /**
    * Receives a Set of PeerCookie, so cookies that are equal by their equals method are already
    * collapsed to one before the job gets them.
    */
   @Bean
   @Scope("prototype")
   public BulkCredentialsVerificationJob bulkCredentialsVerificationJob(final Set<PeerCookie> cookies) {
      return new BulkCredentialsVerificationJob(cookies);
   }

   /**
    * Builds a PairJob from a NewSiteRequest; the RepairJob and UnpairJob factories below take a
    * site String instead.
    */
   @Bean
   @Scope("prototype")
   public PairJob pairJob(final NewSiteRequest request) {
      return new PairJob(request);
   }

   /**
    * bundleId, owner and the request go to CloudSupportBundleJob in this order;
    * supportBundleRemovalJob takes only a UUID of the same kind.
    */
   @Bean
   @Scope("prototype")
   public CloudSupportBundleJob supportBundleJob(final UUID bundleId, final String owner,
         SupportBundleRequest request) {
      return new CloudSupportBundleJob(bundleId, owner, request);
   }

   /**
    * Builds the removal job from the bundle UUID alone.
    */
   @Bean
   @Scope("prototype")
   public CloudSupportBundleRemovalJob supportBundleRemovalJob(UUID bundleId) {
      return new CloudSupportBundleRemovalJob(bundleId);
   }

   /**
    * Builds a RepairJob for site from an UpdateSiteRequest.
    */
   @Bean
   @Scope("prototype")
   public RepairJob repairJob(final String site, final UpdateSiteRequest request) {
      return new RepairJob(site, request);
   }

   /**
    * crossUnpair is handed to UnpairJob unchanged; no default is applied here.
    */
   @Bean
   @Scope("prototype")
   public UnpairJob unpairJob(final String site, final boolean crossUnpair) {
      return new UnpairJob(site, crossUnpair);
   }

   /**
    * The only input is the isPrivate flag.
    */
   @Bean
   @Scope("prototype")
   public PolicySyncJob policySyncJob(final boolean isPrivate) {
      return new PolicySyncJob(isPrivate);
   }

   /**
    * vappId comes before vmId, both Strings, so their order must be kept; powerOff is the trailing
    * flag.
    */
   @Bean
   @Scope("prototype")
   public UndeployVmJob undeployVmJob(final String vappId, final String vmId, final boolean powerOff) {
      return new UndeployVmJob(vappId, vmId, powerOff);
   }

   /**
    * VM counterpart of tagVappJob, keyed by vmId.
    */
   @Bean
   @Scope("prototype")
   public TagVmJob tagVmJob(final String vmId, final boolean tag) {
      return new TagVmJob(vmId, tag);
   }

   /**
    * Same overload pattern as startVmReplication: this form takes a boolean second and the next a
    * parent vApp replication ID String; with no explicit name, both register as
    * startVcReplicationJob.
    */
   @Bean
   @Scope("prototype")
   public VcReplicationJob startVcReplicationJob(CloudReplicationSettings replicationSettings, boolean isReplicationReversed,
      Optional<String> onPremAuth) {
      return new VcReplicationJob(replicationSettings, isReplicationReversed, onPremAuth);
   }

   /**
    * String form of startVcReplicationJob, selected when the second argument is a String.
    */
   @Bean
   @Scope("prototype")
   public VcReplicationJob startVcReplicationJob(CloudReplicationSettings replicationSettings,
         String parentVappReplicationId, Optional<String> onPremAuth) {
      return new VcReplicationJob(replicationSettings, parentVappReplicationId, onPremAuth);
   }

   /**
    * Same flag order as stopVmReplication: removeSeedDisks, then storeDeletedReplication.
    */
   @Bean
   @Scope("prototype")
   public VcStopJob stopVcReplicationJob(String replicationId,
                                       boolean removeSeedDisks,
                                       boolean storeDeletedReplication) {
      return new VcStopJob(replicationId, removeSeedDisks, storeDeletedReplication);
   }

   /**
    * Network settings for a vApp replication, passed with its ID.
    */
   @Bean
   @Scope("prototype")
   public VappUpdateNetworkSettingsJob updateVappNetworkSettingsJob(String vAppReplicationId,
                                                                    VAppReplicationNetworkSettings vAppReplicationNetworkSettings) {
      return new VappUpdateNetworkSettingsJob(vAppReplicationId, vAppReplicationNetworkSettings);
   }

   /**
    * VM counterpart taking VmReplicationNetworkSettings.
    */
   @Bean
   @Scope("prototype")
   public VmUpdateNetworkSettingsJob updateVmNetworkSettingsJob(String vmReplicationId,
                                                                VmReplicationNetworkSettings vmReplicationNetworkSettings) {
      return new VmUpdateNetworkSettingsJob(vmReplicationId, vmReplicationNetworkSettings);
   }

   /**
    * Takes the new source template ID and the VappReplicationInfo named
    * existingTemplateReplication, in that order.
    */
   @Bean
   @Scope("prototype")
   public VappTemplateOverwriteHandlingJob vAppTemplateOverwriteHandlingJob(String newSourceTemplateId,
         VappReplicationInfo existingTemplateReplication) {
      return new VappTemplateOverwriteHandlingJob(newSourceTemplateId, existingTemplateReplication);
   }

   /**
    * No arguments: the prototype scope alone ensures each request gets a separate
    * CloudHealthInfoJob instance.
    */
   @Bean
   @Scope("prototype")
   public CloudHealthInfoJob cloudHealthInfoJob() {
      return new CloudHealthInfoJob();
   }

   /**
    * Built from a single tunnelId.
    */
   @Bean
   @Scope("prototype")
   public RouteStatusJob routeStatusJob(String tunnelId) {
      return new RouteStatusJob(tunnelId);
   }

   /**
    * Both the org and the EmailTestSpec go to the job unchanged.
    */
   @Bean
   @Scope("prototype")
   public NotificationConfigTestEmailJob notificationConfigTestEmailJob(String org,
         EmailTestSpec emailTestSpec) {
      return new NotificationConfigTestEmailJob(org, emailTestSpec);
   }

   /**
    * The three telemetry factories that follow take no arguments; each request yields a new job
    * only because of the prototype scope.
    */
   @Bean
   @Scope("prototype")
   public CollectAndSendTopologyTelemetryJob collectAndSendTopologyTelemetryJob() {
      return new CollectAndSendTopologyTelemetryJob();
   }

   /**
    * Requested by the method name collectAndSendRawTelemetryDataJob.
    */
   @Bean
   @Scope("prototype")
   public CollectAndSendRawTelemetryDataJob collectAndSendRawTelemetryDataJob() {
      return new CollectAndSendRawTelemetryDataJob();
   }

   /**
    * The method name ends in DataJob while the class is CollectAndSendL2VpnTelemetryJob; the bean
    * is requested by the method name.
    */
   @Bean
   @Scope("prototype")
   public CollectAndSendL2VpnTelemetryJob collectAndSendL2VpnTelemetryDataJob() {
      return new CollectAndSendL2VpnTelemetryJob();
   }

   /**
    * Two adjacent booleans, isScheduled then isPrivate, follow the backupId and password; a
    * swapped pair still resolves, so the order is enforced only by callers.
    */
   @Bean
   @Scope("prototype")
   public CloudBackupJob backupJob(final UUID backupId, final String password,
         boolean isScheduled, boolean isPrivate) {
      return new CloudBackupJob(backupId, password, isScheduled, isPrivate);
   }

   /**
    * Flags come as isPrivate then keepDbRecord; the same adjacent-boolean caution as backupJob
    * applies.
    */
   @Bean
   @Scope("prototype")
   public CloudBackupRemovalJob backupRemovalJob(final UUID backupId,
         boolean isPrivate, boolean keepDbRecord) {
      return new CloudBackupRemovalJob(backupId, isPrivate, keepDbRecord);
   }

   /**
    * Takes the same backupId, password and isScheduled as backupJob but no isPrivate flag.
    */
   @Bean
   @Scope("prototype")
   public FetchManagerBackupJob fetchManagerBackupJob(final UUID backupId,
         final String password, boolean isScheduled) {
      return new FetchManagerBackupJob(backupId, password, isScheduled);
   }

   /**
    * Removal of a manager backup needs only its UUID.
    */
   @Bean
   @Scope("prototype")
   public RemoveManagerBackupJob removeManagerBackupJob(final UUID backupId) {
      return new RemoveManagerBackupJob(backupId);
   }

   /**
    * Built from a BackupScheduleSpec alone.
    */
   @Bean
   @Scope("prototype")
   public CloudScheduledBackupJob cloudScheduledBackupJob(final BackupScheduleSpec scheduleSpec) {
      return new CloudScheduledBackupJob(scheduleSpec);
   }

   /**
    * uploadId and password are two Strings in a row and are forwarded positionally.
    */
   @Bean
   @Scope("prototype")
   public RestoreJob restoreJob(final String uploadId,
         final String password) {
      return new RestoreJob(uploadId, password);
   }

   /**
    * Five arguments: the file server spec, two Strings filePath then resourceId, and two booleans
    * isUpload then isPrivate; both same-typed pairs compile if swapped, so keep this order.
    */
   @Bean
   @Scope("prototype")
   public FileUploadDeleteJob fileUploadDeleteJob(final FileServerSpec fileServerSpec,
         final String filePath,
         final String resourceId,
         final boolean isUpload,
         final boolean isPrivate) {
      return new FileUploadDeleteJob(fileServerSpec, filePath, resourceId, isUpload, isPrivate);
   }

   /**
    * L2VPN session jobs are keyed by the edge gateway's UUID; create takes a spec, update adds a
    * session ID, delete takes the session ID alone.
    */
   @Bean
   @Scope("prototype")
   public L2VpnCreateSessionJob createL2VpnSessionJob(final UUID edgeGatewayId, L2VpnSessionCreateSpec createSessionSpec) {
      return new L2VpnCreateSessionJob(edgeGatewayId, createSessionSpec);
   }

   /**
    * edgeGatewayId, then the session ID String, then the update spec.
    */
   @Bean
   @Scope("prototype")
   public L2VpnUpdateSessionJob updateL2VpnSessionJob(final UUID edgeGatewayId,
                                                                     final String l2VpnSessionId,
                                                                     final L2VpnSessionUpdateSpec l2VpnSessionUpdateSpec) {
      return new L2VpnUpdateSessionJob(edgeGatewayId, l2VpnSessionId, l2VpnSessionUpdateSpec);
   }

   /**
    * Needs only the gateway UUID and the session ID.
    */
   @Bean
   @Scope("prototype")
   public L2VpnDeleteSessionJob deleteL2VpnSessionJob(final UUID edgeGatewayId,
                                                                     final String l2VpnSessionId) {
      return new L2VpnDeleteSessionJob(edgeGatewayId, l2VpnSessionId);
   }

   // H4DM jobs
   @Bean
   @Scope("prototype")
   public DmVmReplicationJob startDmVmReplicationJob(CloudReplicationSettings settings, Optional<String> onPremAuth) {
      // Shares its method name with the next overload; here the counts differ, two arguments
      // versus three, so the count picks the method.
      return new DmVmReplicationJob(settings, onPremAuth);
   }

   /**
    * Three-argument form carrying parentVappReplicationId; unlike startVmReplication there is no
    * boolean reversed form here.
    */
   @Bean
   @Scope("prototype")
   public DmVmReplicationJob startDmVmReplicationJob(CloudReplicationSettings settings, String parentVappReplicationId, Optional<String> onPremAuth) {
      return new DmVmReplicationJob(settings, parentVappReplicationId, onPremAuth);
   }

   /**
    * Takes only the replication ID, with no seed-disk or store flags, unlike stopVmReplication.
    */
   @Bean
   @Scope("prototype")
   public DmVmStopJob stopDmVmReplicationJob(String replicationId) {
      return new DmVmStopJob(replicationId);
   }

   /**
    * Reuses VmPlannedMigrationSettings, the type taken by the VM planned migration factories
    * above.
    */
   @Bean
   @Scope("prototype")
   public DmVmPlannedMigrationJob migrateDmVmReplicationJob(String replicationId, VmPlannedMigrationSettings migrationSettings) {
      return new DmVmPlannedMigrationJob(replicationId, migrationSettings);
   }

   // H4DM jobs
   @Bean
   @Scope("prototype")
   public DmVcReplicationJob startDmVcReplicationJob(CloudReplicationSettings settings, Optional<String> onPremAuth) {
      // Vc counterpart of startDmVmReplicationJob, with the same two- and three-argument overloads
      // selected by count.
      return new DmVcReplicationJob(settings, onPremAuth);
   }

   @Bean
   @Scope("prototype")
   public DmVcReplicationJob startDmVcReplicationJob(CloudReplicationSettings settings, String parentVappReplicationId, Optional<String> onPremAuth) {
      return new DmVcReplicationJob(settings, parentVappReplicationId, onPremAuth);
   }

   /**
    * Vc counterpart of stopDmVmReplicationJob, built from the replication ID alone.
    */
   @Bean
   @Scope("prototype")
   public DmVcStopJob stopDmVcReplicationJob(String replicationId) {
      return new DmVcStopJob(replicationId);
   }

   /**
    * Reuses VcPlannedMigrationSettings, the type taken by vcPlannedMigrationJob.
    */
   @Bean
   @Scope("prototype")
   public DmVcPlannedMigrationJob migrateDmVcReplicationJob(String replicationId, VcPlannedMigrationSettings settings) {
      return new DmVcPlannedMigrationJob(replicationId, settings);
   }

   /**
    * Three UUIDs in a row, recoveryPlanId, stepOnPrompt and executionId, precede the settings; a
    * swapped UUID pair still compiles and resolves, so order is kept by position only.
    */
   @Bean
   @Scope("prototype")
   public RecoveryPlanFailoverTestJob failoverTestRecoveryPlanJob(UUID recoveryPlanId, UUID stepOnPrompt,
         UUID executionId, RecoveryPlanFailoverSettings planFailoverSetting) {
      return new RecoveryPlanFailoverTestJob(recoveryPlanId, stepOnPrompt,
            executionId, planFailoverSetting);
   }


   /**
    * Same four parameters and order as failoverTestRecoveryPlanJob, producing a
    * RecoveryPlanFailoverJob.
    */
   @Bean
   @Scope("prototype")
   public RecoveryPlanFailoverJob failoverRecoveryPlanJob(UUID recoveryPlanId, UUID stepOnPrompt,
         UUID executionId, RecoveryPlanFailoverSettings planFailoverSetting) {
      return new RecoveryPlanFailoverJob(recoveryPlanId, stepOnPrompt,
            executionId, planFailoverSetting);
   }

   /**
    * Cleanup of a recovery plan test needs only the plan ID.
    */
   @Bean
   @Scope("prototype")
   public RecoveryPlanCleanupFailoverTestJob testCleanupRecoveryPlanJob(UUID recoveryPlanId) {
      return new RecoveryPlanCleanupFailoverTestJob(recoveryPlanId);
   }

   /**
    * Planned migration of a recovery plan, with the same parameter list as the failover factories
    * above.
    */
   @Bean
   @Scope("prototype")
   public RecoveryPlanPlannedMigrationJob migrateRecoveryPlanJob(UUID recoveryPlanId, UUID stepOnPrompt,
         UUID executionId, RecoveryPlanFailoverSettings planFailoverSetting) {
      return new RecoveryPlanPlannedMigrationJob(recoveryPlanId, stepOnPrompt,
            executionId, planFailoverSetting);
   }


   /**
    * Generic over the wrapped job's result type R; R is erased at runtime, so Spring sees
    * recoveryJob only as a Job and the wrapper's type parameters exist only at compile time.
    */
   @Bean
   @Scope("prototype")
   public <R> RecoveryPlanReplicationRecoveryJobWrapper<VmReplication, R> wrapVmReplicationRecoveryJob(
         Job<R> recoveryJob, UUID executionStepId, VmReplication vmReplication) {
      // Arguments keep their order: the job to wrap, the execution step UUID, then the
      // VmReplication.
      return new RecoveryPlanReplicationRecoveryJobWrapper<>(recoveryJob, executionStepId, vmReplication);
   }

   /**
    * Keyed by a single vmId.
    */
   @Bean
   @Scope("prototype")
   public WaitVmGuestCustomizationJob waitVmGuestCustomizationJob(String vmId) {
      return new WaitVmGuestCustomizationJob(vmId);
   }

   /**
    * Built from a VappSettingsRequest alone.
    */
   @Bean
   @Scope("prototype")
   public VappSettingsJob vappSettingsJob(VappSettingsRequest request) {
      return new VappSettingsJob(request);
   }

   /**
    * site comes first, then the PeerVappSettingsRefreshSpec.
    */
   @Bean
   @Scope("prototype")
   public VappSettingsRefreshJob vappSettingsRefreshJob(String site, PeerVappSettingsRefreshSpec spec) {
      return new VappSettingsRefreshJob(site, spec);
   }

   /**
    * Bulk form taking a list of replication IDs, requested by the method name
    * vmBulkSyncRtVmPlacementJob; the single-ID form follows.
    */
   @Bean
   @Scope("prototype")
   public VmBulkSyncPlacementJob vmBulkSyncRtVmPlacementJob(List<String> replicationIds) {
      return new VmBulkSyncPlacementJob(replicationIds);
   }

   /**
    * Single-ID form, requested by the name vmSyncRtVmPlacementJob.
    */
   @Bean
   @Scope("prototype")
   public VmSyncPlacementJob vmSyncRtVmPlacementJob(String replicationId) {
      return new VmSyncPlacementJob(replicationId);
   }

   /**
    * Takes whole VmReplication objects rather than IDs; the list reference is forwarded without a
    * copy.
    */
   @Bean
   @Scope("prototype")
   public VmBulkUpdateRtVmHwJob vmBulkUpdateRtVmHwJob(List<VmReplication> replications) {
      return new VmBulkUpdateRtVmHwJob(replications);
   }

   /**
    * Combines the local VmReplication with the manager's ReplicationInfo and a VirtualHardware
    * value, in that order.
    */
   @Bean
   @Scope("prototype")
   public VmUpdateRtVmHwJob vmUpdateRtVmHwJob(VmReplication vmReplication,
                                              ReplicationInfo mgrReplication,
                                              VirtualHardware virtualHardware) {
      return new VmUpdateRtVmHwJob(vmReplication, mgrReplication, virtualHardware);
   }

   /**
    * Three Strings in a row, vmReplicationId, vcdVmId and storageProfileId, forwarded
    * positionally.
    */
   @Bean
   @Scope("prototype")
   public RecoveredVmStorageProfileJob recoveredVmStorageProfileJob(final String vmReplicationId,
         final String vcdVmId, final String storageProfileId) {
      return new RecoveredVmStorageProfileJob(vmReplicationId, vcdVmId, storageProfileId);
   }


   /**
    * vApp form with two Strings: the vApp replication ID, then the storage profile ID.
    */
   @Bean
   @Scope("prototype")
   public RecoveredVappStorageProfileJob recoveredVappStorageProfileJob(final String vAppReplicationId,
         final String storageProfileId) {
      return new RecoveredVappStorageProfileJob(vAppReplicationId, storageProfileId);
   }

   /**
    * Pairs the plan UUID with a RecoveryType.
    */
   @Bean
   @Scope("prototype")
   public RecoveryPlanValidationJob recoveryPlanValidationJob(UUID recoveryPlanId,
                                                              RecoveryType recoveryType) {
      return new RecoveryPlanValidationJob(recoveryPlanId, recoveryType);
   }

   /**
    * Takes a Set of VM replication IDs, so a repeated ID is present only once, plus the
    * RecoveryType.
    */
   @Bean
   @Scope("prototype")
   public ReplicationRecoveryValidationJob replicationRecoveryValidationJob(Set<String> vmReplicationIds,
            RecoveryType recoveryType) {
      return new ReplicationRecoveryValidationJob(vmReplicationIds, recoveryType);
   }

   /**
    * The bean name coldMigrationJob builds a StartColdMigrationJob from the ColdMigration object.
    */
   @Bean
   @Scope("prototype")
   public StartColdMigrationJob coldMigrationJob(final ColdMigration coldMigration) {
      return new StartColdMigrationJob(coldMigration);
   }

   /**
    * Built from the same ColdMigration type as coldMigrationJob.
    */
   @Bean
   @Scope("prototype")
   public MigrateColdMigrationJob migrateColdMigrationJob(final ColdMigration coldMigration) {
      return new MigrateColdMigrationJob(coldMigration);
   }

   /**
    * force and skipH4dmCleanup are adjacent booleans, followed by the H4dmInfo; only force is
    * declared final, which has no effect on callers.
    */
   @Bean
   @Scope("prototype")
   public StopColdMigrationJob stopColdMigrationJob(final UUID migrationId,
         final boolean force, boolean skipH4dmCleanup, final H4dmInfo h4dmInfo) {
      return new StopColdMigrationJob(migrationId, force, skipH4dmCleanup, h4dmInfo);
   }

   /**
    * Built from a ConfigureColdMigrationsRequest alone.
    */
   @Bean
   @Scope("prototype")
   public ReconfigureColdMigrationsFeatureJob reconfigureColdMigrationsFeatureJob(ConfigureColdMigrationsRequest req) {
      return new ReconfigureColdMigrationsFeatureJob(req);
   }

}
