/*
 * Builds job objects on demand through the Spring container, each from arguments supplied when it
 * is looked up rather than from other beans. Every factory has prototype scope, so each lookup
 * through the bean factory with explicit arguments runs the method again and yields a new job
 * holding only those arguments. The methods share no state and need no call order; each passes its
 * parameters, in the same order, straight to the job's constructor. The pairing, edge and L2 VPN
 * factories are registered only when the "onprem" profile is active. The CPD-START and CPD-END
 * markers only bound regions for the copy-paste detector.
 */
package com.vmware.h4.replicator.config;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.backup.FileUploadDeleteJob;
import com.vmware.h4.common.backup.RestoreJob;
import com.vmware.h4.common.model.StopDestinationSettings;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.manager.api.replication.reconfigure.DiskDestinationSettings;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSourceSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureDestinationReplicatorSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSourceReplicatorSettings;
import com.vmware.h4.replicator.api.AttachDestinationSettings;
import com.vmware.h4.replicator.api.DestinationRecoverySettings;
import com.vmware.h4.replicator.api.DestinationSettings;
import com.vmware.h4.replicator.api.ReplicaMoveContext;
import com.vmware.h4.replicator.api.SourceSettings;
import com.vmware.h4.replicator.api.autoedge.EdgeNetworkConfig;
import com.vmware.h4.replicator.api.autoedge.EdgeUplinkPort;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionCreateSpec;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionUpdateSpec;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.DetachedReplication;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.vcloud.CloudCredentials;
import com.vmware.h4.replicator.api.vcloud.PairWithCloudRequest;
import com.vmware.h4.replicator.api.vcloud.RepairWithCloudRequest;
import com.vmware.h4.replicator.h4dm.job.ConfigureH4dmJob;
import com.vmware.h4.replicator.job.BulkUpdateIndependentDiskJob;
import com.vmware.h4.replicator.job.DeleteSeedVmFilesJob;
import com.vmware.h4.replicator.job.DisableFilterJob;
import com.vmware.h4.replicator.job.DisableVmFilterJob;
import com.vmware.h4.replicator.job.PowerOffInventoryVmJob;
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

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

/**
 * Job prototypes.
 *
 */
@SuppressWarnings("CPD-START")
@Configuration
public class ProtoBeans {
    /**
     * Lookup-time arguments are matched to these parameters by position, so reordering, adding or
     * removing a parameter changes what every caller has to pass. The token arrives still wrapped
     * in Optional and is handed over that way, so this method never unwraps or tests it.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public SetupSourceJob setupSourceJob(SourceSettings setupSource, Optional<String> token) {
        return new SetupSourceJob(setupSource, token);
    }

    /**
     * Same shape as the source setup factory: the settings object first, then the optional token,
     * both passed through untouched.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public SetupDestinationJob setupDestinationJob(DestinationSettings settings, Optional<String> token) {
        return new SetupDestinationJob(settings, token);
    }

    /**
     * Takes a group id rather than a replication id, unlike most single-argument factories here;
     * the string goes to the job unchanged.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public DestroySourceJob destroySourceJob(String groupId) {
        return new DestroySourceJob(groupId);
    }

    /**
     * The replication id comes first and the stop settings second, the same id-first order most
     * factories in this class use.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public DestroyDestinationJob destroyDestinationJob(String replicationId, StopDestinationSettings settings) {
        return new DestroyDestinationJob(replicationId, settings);
    }

    /**
     * The failover flag is a primitive boolean, so it has no null state and reaches the job as
     * either true or false.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public FailoverDestinationJob failoverDestinationJob(String replicationId, DestinationRecoverySettings recoverySettings, boolean failover) {
        return new FailoverDestinationJob(replicationId, recoverySettings, failover);
    }

    /**
     * The bean name comes from the method name, so this job is registered as
     * cleanupFailoverTestDestinationJob even though the class it builds is
     * CleanupFailoverDestinationJob; a lookup by name has to use the method's spelling.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public CleanupFailoverDestinationJob cleanupFailoverTestDestinationJob(String replicationId) {
        return new CleanupFailoverDestinationJob(replicationId);
    }

    /**
     * Keyed by replication id, with the new recovery settings passed through as given; no
     * validation happens in this factory.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UpdateRecoverySettingsDestinationJob updateRecoverySettingsDestinationJob(String replicationId, RecoverySettings recoverySettings) {
        return new UpdateRecoverySettingsDestinationJob(replicationId, recoverySettings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ExportInstanceDestinationJob exportInstanceDestinationJob(String replicationId, ExportInstanceSettings settings) {
        return new ExportInstanceDestinationJob(replicationId, settings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public SyncSourceJob syncSourceJob(String replicationId) {
        return new SyncSourceJob(replicationId);
    }

    /**
     * The pause flag comes before the replication id, the reverse of the id-first order used
     * elsewhere, and positional lookup arguments have to follow it. For example, true followed by
     * an id builds a pause job, while false builds a resume job.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PauseResumeSourceJob pauseResumeSourceJob(boolean isPause, String replicationId) {
        return new PauseResumeSourceJob(isPause, replicationId);
    }

    /**
     * Mirrors the source-side pause/resume factory, including its flag-first parameter order.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PauseResumeDestinationJob pauseResumeDestinationJob(boolean isPause, String replicationId) {
        return new PauseResumeDestinationJob(isPause, replicationId);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReconfigureDestinationJob reconfigureDestinationJob(String replicationId, ReconfigureDestinationReplicatorSettings settings) {
        return new ReconfigureDestinationJob(replicationId, settings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReconfigureSourceJob reconfigureSourceJob(String replicationId, ReconfigureSourceReplicatorSettings settings) {
        return new ReconfigureSourceJob(replicationId, settings);
    }

    /**
     * Registered under the name supportBundleJob although it builds ReplicatorSupportBundleJob;
     * the bundle id and the owner string are passed through in that order.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicatorSupportBundleJob supportBundleJob(UUID bundleId, String owner) {
        return new ReplicatorSupportBundleJob(bundleId, owner);
    }

    /**
     * Needs only the bundle id; no owner is passed to the removal job.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicatorSupportBundleRemovalJob supportBundleRemovalJob(UUID bundleId) {
        return new ReplicatorSupportBundleRemovalJob(bundleId);
    }

    /**
     * The source-side disk reconfiguration takes DiskSourceSettings, while the destination-side
     * factory that follows takes DiskDestinationSettings, both keyed by replication id.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReconfigureDisksSourceJob reconfigureDisksSourceJob(String replicationId, DiskSourceSettings settings) {
        return new ReconfigureDisksSourceJob(replicationId, settings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReconfigureDisksDestinationJob reconfigureDisksDestinationJob(String replicationId, DiskDestinationSettings settings) {
        return new ReconfigureDisksDestinationJob(replicationId, settings);
    }

    /**
     * vcId and vmId are both strings, so only their position tells them apart; swapping them at
     * the call site would hand the job swapped values without any type error.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public SeedVmPlacementPrepareJob seedVmPlacementPrepareJob(String vcId, String vmId) {
        return new SeedVmPlacementPrepareJob(vcId, vmId);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public SourceVmUnregisterJob sourceVmUnregisterJob(String replicationId) {
        return new SourceVmUnregisterJob(replicationId);
    }

    /**
     * Bean name detachDestinationReplicationJob differs from the class name DetachDestinationJob,
     * which matters for by-name lookups.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public DetachDestinationJob detachDestinationReplicationJob(String replicationId) {
        return new DetachDestinationJob(replicationId);
    }

    /**
     * Forwards four parameters of distinct types in order: the attach settings, the detached
     * replication record, the source LWD settings and the VM config info.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public AttachDestinationJob attachReplicationJob(AttachDestinationSettings attachSettings, DetachedReplication detached, LwdSettings srcLwdSettings,
            VmConfigInfo vmConfigInfo) {
        return new AttachDestinationJob(attachSettings, detached, srcLwdSettings, vmConfigInfo);
    }

    /**
     * Reattaching uses only the attach settings, without the detached record, LWD settings or VM
     * config that attachReplicationJob passes on.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReattachDestinationJob reattachReplicationJob(AttachDestinationSettings attachSettings) {
        return new ReattachDestinationJob(attachSettings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public DetachSourceJob detachSourceReplicationJob(String replicationId) {
        return new DetachSourceJob(replicationId);
    }

    /**
     * Attaching on the source side reuses SourceSettings, the same type that setupSourceJob takes.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public AttachSourceJob attachSourceReplicationJob(SourceSettings attachSettings) {
        return new AttachSourceJob(attachSettings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public DisableFilterJob disableFilterJob(String replicationId) {
        return new DisableFilterJob(replicationId);
    }

    /**
     * Unlike disableFilterJob, which is addressed by replication id, this job is addressed through
     * managerId, vcId and vmId.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public DisableVmFilterJob disableVmFilterJob(UUID managerId, String vcId, String vmId) {
        return new DisableVmFilterJob(managerId, vcId, vmId);
    }

    /**
     * The start, wait, finish and cancel move factories all take a replication id first; the wait
     * job also receives the move task id as a string, finish receives a ReplicaMoveContext, and
     * start receives the target placement.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public StartMoveReplicaDestinationJob startMoveReplicaDestinationJob(String replicationId, ReplicationPlacement settings) {
        return new StartMoveReplicaDestinationJob(replicationId, settings);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public WaitMoveReplicaDestinationJob waitMoveReplicaDestinationJob(String replicationId, String hbrMoveTaskId) {
        return new WaitMoveReplicaDestinationJob(replicationId, hbrMoveTaskId);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public FinishMoveReplicaDestinationJob finishMoveReplicaDestinationJob(String replicationId, ReplicaMoveContext moveContext) {
        return new FinishMoveReplicaDestinationJob(replicationId, moveContext);
    }

    /**
     * Two string parameters again, so the vcId-then-vmId order is the only thing that keeps them
     * apart.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UnregisterInventoryVmJob unregisterInventoryVmJob(String vcId, String vmId) {
        return new UnregisterInventoryVmJob(vcId, vmId);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UnregisterInventoryVmDisksJob unregisterInventoryVmDisksJob(String vcId, String vmId) {
        return new UnregisterInventoryVmDisksJob(vcId, vmId);
    }

    /**
     * Three strings in a row (replicationId, vcId, vmId); only their position distinguishes them.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public DeleteSeedVmFilesJob deleteSeedVmFilesJob(String replicationId, String vcId, String vmId) {
        return new DeleteSeedVmFilesJob(replicationId, vcId, vmId);
    }

    /**
     * The final modifier only stops reassignment inside this method and has no effect on callers.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public CancelMoveReplicaDestinationJob cancelMoveInProgressJob(final String replicationId) {
        return new CancelMoveReplicaDestinationJob(replicationId);
    }

    /**
     * spaceRequirement is a primitive long forwarded unchanged; no range or sign check happens in
     * this factory.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UpdateIndependentDiskJob updateIndependentDiskJob(String vcId, String vmId, long spaceRequirement) {
        return new UpdateIndependentDiskJob(vcId, vmId, spaceRequirement);
    }

    /**
     * All disk updates arrive in one request object, unlike updateIndependentDiskJob, which takes
     * a single vcId/vmId pair and a size.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public BulkUpdateIndependentDiskJob bulkUpdateIndependentDiskJob(BulkUpdateIndependentDiskRequest bulkSpec) {
        return new BulkUpdateIndependentDiskJob(bulkSpec);
    }

    /**
     * Prune and archive take the same (replicationId, instanceId) pair and differ only in the job
     * class they build.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PruneInstanceDestinationJob pruneInstanceJob(String replicationId, String instanceId) {
        return new PruneInstanceDestinationJob(replicationId, instanceId);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ArchiveInstanceDestinationJob archiveInstanceJob(String replicationId, String instanceId) {
        return new ArchiveInstanceDestinationJob(replicationId, instanceId);
    }

    /**
     * The forced flag follows the vcId/vmId pair and, being primitive, always carries a concrete
     * true or false.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PowerOffInventoryVmJob powerOffInventoryVmJob(String vcId, String vmId, boolean forced) {
        return new PowerOffInventoryVmJob(vcId, vmId, forced);
    }

    /**
     * The password string and two flags are passed straight through; the booleans are
     * distinguished only by position, isScheduled before isPrivate.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicatorBackupJob backupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
        return new ReplicatorBackupJob(backupId, password, isScheduled, isPrivate);
    }

    /**
     * Here isPrivate comes before keepDbRecord; both are primitive booleans, so argument order is
     * the only thing telling them apart.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicatorBackupRemovalJob backupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
        return new ReplicatorBackupRemovalJob(backupId, isPrivate, keepDbRecord);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicatorScheduledBackupJob scheduledBackupJob(BackupScheduleSpec backupScheduleSpec) {
        return new ReplicatorScheduledBackupJob(backupScheduleSpec);
    }

    /**
     * Takes five arguments, ending with two booleans in the order isUpload then isPrivate. This
     * job type and RestoreJob come from the common backup package rather than the replicator job
     * packages.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public FileUploadDeleteJob fileUploadDeleteJob(FileServerSpec fileServerSpec, String filePath, String resourceId, boolean isUpload, boolean isPrivate) {
        return new FileUploadDeleteJob(fileServerSpec, filePath, resourceId, isUpload, isPrivate);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public RestoreJob restoreJob(String uploadId, String password) {
        return new RestoreJob(uploadId, password);
    }

    /**
     * The only factory with no parameters; prototype scope still gives each lookup its own
     * instance.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicatorHealthInfoJob replicatorHealthInfoJob() {
        return new ReplicatorHealthInfoJob();
    }

    /**
     * Builds the nested CheckVcConnectivityJob type declared inside ReplicatorHealthInfoJob,
     * addressed by managerId and vcId.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicatorHealthInfoJob.CheckVcConnectivityJob checkVcConnectivityJob(UUID managerId, String vcId) {
        return new ReplicatorHealthInfoJob.CheckVcConnectivityJob(managerId, vcId);
    }

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReloadDestinationJob reloadDestinationJob(String replicationId) {
        return new ReloadDestinationJob(replicationId);
    }

    /**
     * This CPD-END marker closes the region opened on the class and the next method reopens one;
     * neither affects bean registration. The "onprem" profile means this bean exists only when
     * that profile is active, so under other profiles a lookup of pairJob finds no definition.
     */
    @SuppressWarnings("CPD-END")
    @Profile("onprem")
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PairJob pairJob(PairWithCloudRequest request) {
        return new PairJob(request);
    }

    /**
     * Overloads pairJob, so both methods share the bean name pairJob. The container picks the
     * factory method whose parameters match the lookup arguments: a single PairWithCloudRequest,
     * or a UUID followed by a RepairWithCloudRequest.
     */
    @SuppressWarnings("CPD-START")
    @Profile("onprem")
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public PairJob pairJob(UUID cloudId, RepairWithCloudRequest request) {
        return new PairJob(cloudId, request);
    }

    /**
     * Unpairing takes the cloud id and a CloudCredentials object and, like the other "onprem"
     * factories, is absent under other profiles.
     */
    @Profile("onprem")
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public UnpairJob unpairJob(UUID cloudId, CloudCredentials cloudAuthRequest) {
        return new UnpairJob(cloudId, cloudAuthRequest);
    }

    /**
     * The three edge factories are all keyed by edgeId; networks and uplink port configuration
     * take a config object, while deletion needs only the id.
     */
    @Profile("onprem")
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ConfigureAutoEdgeNetworksJob configureAutoEdgeNetworksJob(UUID edgeId, EdgeNetworkConfig edgeNetworkConfig) {
        return new ConfigureAutoEdgeNetworksJob(edgeId, edgeNetworkConfig);
    }

    @Profile("onprem")
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ConfigureAutoEdgeUplinkPortJob configureAutoEdgeUplinkPortJob(UUID edgeId, EdgeUplinkPort edgeUplinkPort) {
        return new ConfigureAutoEdgeUplinkPortJob(edgeId, edgeUplinkPort);
    }

    @Profile("onprem")
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public DeleteAutoEdgeUplinkPortJob deleteAutoEdgeUplinkPortJob(UUID edgeId) {
        return new DeleteAutoEdgeUplinkPortJob(edgeId);
    }

    /**
     * The L2 VPN factories take autonomousEdgeId first; create and update also receive cloudAuth
     * as a plain string, while delete takes only the edge id and the client session id.
     */
    @Profile("onprem")
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public L2VpnCreateClientSessionJob l2VpnCreateClientSessionJob(UUID autonomousEdgeId, String cloudAuth, ClientSessionCreateSpec createSpec) {
        return new L2VpnCreateClientSessionJob(autonomousEdgeId, cloudAuth, createSpec);
    }

    /**
     * clientSessionId and cloudAuth are both strings, in that order, so positional lookup
     * arguments have to keep it.
     */
    @Profile("onprem")
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public L2VpnUpdateClientSessionJob l2VpnUpdateClientSessionJob(UUID autonomousEdgeId, String clientSessionId, String cloudAuth,
            ClientSessionUpdateSpec updateSpec) {
        return new L2VpnUpdateClientSessionJob(autonomousEdgeId, clientSessionId, cloudAuth, updateSpec);
    }

    @Profile("onprem")
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public L2VpnDeleteClientSessionJob l2VpnDeleteClientSessionJob(UUID autonomousEdgeId, String clientSessionId) {
        return new L2VpnDeleteClientSessionJob(autonomousEdgeId, clientSessionId);
    }

    @SuppressWarnings("CPD-END")

    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public BulkValidateRecoverySettingsJob bulkValidateRecoverySettingsJob(Map<String, RecoverySettings> replicationToRecoverySettings) {
        // The map from replication id to recovery settings is passed by reference; this factory
        // neither copies nor checks it.
        return new BulkValidateRecoverySettingsJob(replicationToRecoverySettings);
    }

    /**
     * A whole set of replication ids is validated against one RecoveryType in a single job.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicationRecoveryValidationJob replicationRecoveryValidationJob(Set<String> replicationIds, RecoveryType recoveryType) {
        return new ReplicationRecoveryValidationJob(replicationIds, recoveryType);
    }

    /**
     * Keyed by replication id, with the storage profile request passed through unchanged.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ReplicatorRecoveredVmStorageProfileJob replicatorRecoveredVmStorageProfileJob(String replicationId, RecoveryStorageProfileSettings request) {
        return new ReplicatorRecoveredVmStorageProfileJob(replicationId, request);
    }

    /**
     * Takes one request object and, unlike the onprem-only factories above, is available under any
     * profile.
     */
    @Bean
    @Scope(SCOPE_PROTOTYPE)
    public ConfigureH4dmJob configureH4dmJob(ConfigureH4dmRequest request) {
        return new ConfigureH4dmJob(request);
    }
}
