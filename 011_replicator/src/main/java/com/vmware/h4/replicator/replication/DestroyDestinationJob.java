/*
 * Stops a replication group's destination and removes its resources. execute runs a child job over
 * progress 0–40 and then continues in destroyDestination. When recovery is COMPLETE the child job
 * disables the VM filter on the recovered VM; otherwise it is the failover-test cleanup job.
 * destroyDestination removes the hbrsrv group, waits for that task with 60, then runs cleanup.
 * cleanup deletes the replica disks selected by StopDestinationSettings and unconfigures any
 * archive. It then removes empty datastore folders and clears LWD proxy routes, reports 80, and
 * finally deletes the repository record. Archive, folder and LWD failures are only logged or
 * turned into job warnings.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.model.StopDestinationSettings;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.exceptions.DatastoreCleanupException;
import com.vmware.h4.replicator.api.exceptions.FailedToRemoveGroupException;
import com.vmware.h4.replicator.api.exceptions.FolderRemovalException;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.job.DisableVmFilterJob;
import com.vmware.h4.replicator.lwdproxy.LwdProxyRouteManager;
import com.vmware.h4.replicator.replication.util.DiskHelper;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.services.ArchiveService;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class DestroyDestinationJob extends SuspendableJob<Void> {

    private static final Logger log = LoggerFactory.getLogger(DestroyDestinationJob.class);

    @Autowired
    protected HbrConnector hbrConnector;

    @Autowired
    protected DiskHelper diskHelper;

    @Autowired
    protected DestinationReplicationRepo destinationReplicationRepo;

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected LwdSettingsRepo lwdSettingsRepo;

    @Autowired
    protected LwdProxyRouteManager lwdProxyRouteManager;

    @Autowired
    protected HbrUtil hbrUtil;
    @Autowired
    protected ExceptionConversionService exceptionConverter;

    @Autowired
    protected NfcHostManagerService hostManagerService;

    @Autowired
    protected JobEngine jobEngine;

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected SecurityHolder securityHolder;

    @Autowired
    protected ArchiveService archiveService;

    @Autowired
    protected DatastoreHelper datastoreHelper;

    @Autowired
    protected MonitorBackedTaskHelper monitorBackedTaskHelper;

    /**
     * Parsed with Boolean.parseBoolean, so any value other than a case-insensitive "true" disables
     * empty-folder removal; the default is "true".
     */
    @Value("${datastore.folder.cleanup:true}")
    protected String datastoreFolderCleanup;

    private final String groupId;
    /**
     * Chooses which disks to delete and whether LWD proxy routes are cleaned.
     */
    private final StopDestinationSettings settings;

    public DestroyDestinationJob(String groupId, StopDestinationSettings settings) {
        this.groupId = groupId;
        this.settings = settings;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        jobExecution.onProgress(0);
        DestinationReplicationInfo info = destinationReplicationRepo.getDestinationReplicationInfo(groupId);
        log.debug("Stopping destination for group {}", groupId);

        log.debug("Starting pre-stop cleanup");
        // The failover-test cleanup job throws for a COMPLETE recovery, so a recovered group takes
        // this path instead.
        if (info.recoveryInfo.recoveryState == RecoveryState.COMPLETE) {
            log.debug("The replication is recovered, no need for a clean-up. Trying to stop dormant replication...");
            DisableVmFilterJob disableVmFilterJob = jobFactory.mkDisableVmFilter(info.managerId,
                    info.recoveryInfo.vcId, info.recoveryInfo.vmId);
            // If disabling the filter fails, the job is resumed into destroyDestination anyway, so
            // both outcomes lead to destruction.
            return childJob(disableVmFilterJob, jobExecution, 0, 40, e -> {
                log.warn("Failed to disable dormant filter.");
                jobEngine.resume(jobExecution, je -> destroyDestination(je, info));
            }, result -> destroyDestination(jobExecution, info));
        }

        // The cleanup job's result is ignored; only its completion matters before destroying.
        CleanupFailoverDestinationJob cleanup = jobFactory.mkCleanupFailoverDestinationJob(groupId);
        return childJob(cleanup, jobExecution, 0, 40, result -> destroyDestination(jobExecution, info));
    }

    /**
     * info is the record read at the start of execute and is not re-read. cleanup therefore judges
     * disk retention by the recovery state seen before the child job ran, even if that job reset
     * it to NOT_STARTED.
     */
    public Void destroyDestination(JobExecution<Void> jobExecution, DestinationReplicationInfo info) {
        log.debug("Pre-stop cleanup completed {}", groupId);
        jobExecution.onProgress(40);

        Void v;
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationGroup hbrSrvGroup = hbrUtil.group(hbrConn, groupId);

            try {
                ManagedObjectReference hbrTaskRef = hbrSrvGroup.remove(false);

                // Group removal is an hbrsrv task; once it finishes, the continuation runs cleanup
                // with the same info.
                v = waitForHbrTaskAndResume(hbrTaskRef, jobExecution, 60, unused -> {
                    return cleanup(jobExecution, info);
                });
            } catch (ManagedObjectNotFound monf) {
                log.info("Could not find hbr group {}", groupId);
                return cleanup(jobExecution, info);
            } catch (HbrFault e) {
                log.error("Unable to remove group {}", groupId, e);
                throw exceptionConverter.convert(e, new FailedToRemoveGroupException());
            }
            return v;
        }
    }

    /**
     * AUTO selects only disks created by H4 and REMOVE_ALL selects all disks. Any other value,
     * including null, returns null, which cleanup treats as keeping every disk and every folder.
     */
    List<ReplicaDiskInfo> getDisksToRemove() {
        if (settings.diskCleanup == DiskCleanup.AUTO) {
            return destinationReplicationRepo.getDisksCreatedByH4(groupId);
        } else if (settings.diskCleanup == DiskCleanup.REMOVE_ALL) {
            return destinationReplicationRepo.getAllDisks(groupId);
        }

        return null;
    }

    /**
     * Runs only when an archive placement is configured; an unconfigure failure is logged and
     * never stops the destroy.
     */
    private void removeArchiveGroup(JobExecution jobExecution, DestinationReplicationInfo info) {
        log.info("Removing archive for group {}", groupId);

        try {
            if (info.archiveSettings != null && info.archiveSettings.archivePlacement != null) {
                archiveService.unconfigureArchive(jobExecution, groupId, false);
            } else {
                log.info("No archive found.");
            }
        } catch (Exception e) {
            log.error("Failed to unconfigure archive", e);
        }
    }

    /**
     * Blocks on the datastore search task, touching the job while waiting. A failed task or an
     * interruption becomes DatastoreCleanupException.
     */
    private DatastoreBrowser.SearchResults getSearchResults(JobExecution jobExecution, String replicationId, VlsiSettings vcConnSettings, ManagedObjectReference searchTask) {
        try {
            DatastoreBrowser.SearchResults searchResults = (DatastoreBrowser.SearchResults) monitorBackedTaskHelper.awaitSuccess(searchTask,
                    vcConnSettings,
                    e1 -> {
                        throw new DatastoreCleanupException(replicationId);
                    },
                    () -> jobExecution.touch());
            return searchResults;
        } catch (InterruptedException e) {
            log.error("Caught exception while waiting for datastore search task", e);
            throw new DatastoreCleanupException(replicationId);
        }
    }

    private void removeEmptyDatastoreFolders(JobExecution jobExecution, List<ReplicaDiskInfo> locs, DestinationReplicationInfo info) {
        // Folders are grouped per datastore id from the disk locations plus the placement
        // datastore and folder, computed before the connection opens.
        Map<String, TreeSet<String>> dsId2dsFolders = datastoreHelper.orderFoldersByDepth(locs, info.replicationPlacement.datastoreId, info.replicationPlacement.datastoreFolder);

        try (VcConnection vcConn = vcConnector.acquireMonitoringConnectionLatest(info.managerId, info.replicationPlacement.vcId)) {

            datastoreHelper.removeEmptyDatastoreFolders(vcConn,
                    dsId2dsFolders,
                    searchTask -> getSearchResults(jobExecution, info.replicationId, vcConn.getSettings(), searchTask),
                    (deleteTask, dsPath) -> {
                        // A failed delete task or an interrupted wait becomes a
                        // FolderRemovalException warning for that path, so the remaining folders
                        // are still tried.
                        try {
                            monitorBackedTaskHelper.awaitSuccess(deleteTask,
                                    vcConn.getSettings(),
                                    e -> {
                                        log.warn("Failed to delete '{}' because of", dsPath, e);
                                        jobExecution.onWarning(new FolderRemovalException(dsPath), null);
                                    },
                                    () -> jobExecution.touch());
                        } catch (InterruptedException e) {
                            log.error("Caught exception while waiting for delete datastore file task '{}'", dsPath, e);
                            jobExecution.onWarning(new FolderRemovalException(dsPath), null);
                        }
                    }, (dsPath, e) -> {
                        jobExecution.onWarning(new FolderRemovalException(dsPath), null);
                    },
                    () -> {
                        jobExecution.onWarning(new DatastoreCleanupException(info.replicationId), null);
                    });
        } catch (Exception e) {
            log.warn("Failed to cleanup datastore paths {}", dsId2dsFolders.toString(), e);
            jobExecution.onWarning(new DatastoreCleanupException(info.replicationId), null);
        }
    }

    private Void cleanup(JobExecution<Void> jobExecution, DestinationReplicationInfo info) {
        // Disks are kept while recovery is COMPLETE or IN_PROGRESS. For example, COMPLETE with
        // REMOVE_ALL yields a non-null list, but neither disks nor folders are removed.
        boolean keepReplicaDisks = info.recoveryInfo != null &&
                (info.recoveryInfo.recoveryState == RecoveryState.COMPLETE
                        || info.recoveryInfo.recoveryState == RecoveryState.IN_PROGRESS);

        List<ReplicaDiskInfo> locs = getDisksToRemove();
        if (locs != null && !keepReplicaDisks) {
            removeDisks(locs, info);
        }

        // Disks are deleted before folders so the folder pass can find them empty.
        removeArchiveGroup(jobExecution, info);
        if (Boolean.parseBoolean(datastoreFolderCleanup) && locs != null && !keepReplicaDisks) {
            removeEmptyDatastoreFolders(jobExecution, locs, info);
        }
        // Runs before the record is removed because cleanLwdRules reads the replication back by
        // id.
        cleanLwdRules();

        jobExecution.onProgress(80);
        // Record removal comes last, after all external cleanup steps, and cleanup returns null as
        // the Void result.
        destinationReplicationRepo.remove(groupId);

        return null;
    }

    /**
     * Acts only when settings ask for it and the data connection is ENCRYPTED or
     * ENCRYPTED_COMPRESSED. Without LWD settings for the source replicator nothing is cleaned, and
     * a missing replication is only logged.
     */
    private void cleanLwdRules() {
        if (settings.cleanupLwdProxyConfig) {
            try {
                DestinationReplication replication = destinationReplicationRepo.findById(groupId);
                if (LwdConnectionType.ENCRYPTED.equals(replication.dataConnectionType)
                        || LwdConnectionType.ENCRYPTED_COMPRESSED.equals(replication.dataConnectionType)) {

                    LwdSettings lwdSettings = lwdSettingsRepo.get(replication.sourceReplicatorId);
                    if (lwdSettings == null) {
                        log.debug("No lwdsettings present for replicator {}, if lwdproxy state sync is required it will happen automatically at some point in the future.", replication.sourceReplicatorId);
                    } else {
                        lwdProxyRouteManager.cleanupDestinationProxy(lwdSettings, replication.id, replication.dataConnectionType.isEncrypted());
                    }
                }
            } catch (ReplicationNotFoundException e) {
                log.warn("Could not find replication {}", groupId, e);
            }
        }
    }

    private void removeDisks(List<ReplicaDiskInfo> locs, DestinationReplicationInfo info) {
        // The vc id comes from a fresh placement read, and one monitoring connection is shared by
        // every disk deletion.
        ReplicationPlacement replicationPlacement = destinationReplicationRepo.getReplicationPlacement(groupId);

        try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(info.managerId, replicationPlacement.vcId)) {
            for (ReplicaDiskInfo loc : locs) {
                diskHelper.tryDeleteDisk(vcConn,
                        loc.datastoreId,
                        loc.datastorePath);
            }
        }
    }

    /**
     * Workflow "destroyDestination" of kind "replication", keyed by the group id.
     */
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("destroyDestination", "replication", groupId);
    }
}
