/*
 * Stops one VM replication as a job. It loads the replication record for the caller and cleans up
 * any failover test in a forked child job. It then deletes the local record, deletes the enclosing
 * vApp replication once it is empty, clears the tags on the source site, and asks the manager to
 * stop its replication and waits for that task. The loaded record is cached in a field because
 * untagging, the manager call and the onSuccess peer notification all read it after execute has
 * run. Records without a manager replication id skip the test cleanup and the manager call. Most
 * failures after the record is found become warnings instead of failing the job.
 */
package com.vmware.h4.cloud.job.vc;

import com.vmware.h4.cloud.api.exceptions.FailedToStopReplication;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.peer.PeerReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VcStopJob extends VcBaseJob implements Job<Void>, JobListener<Void> {

    private static final Logger log = LoggerFactory.getLogger(VcStopJob.class);

    protected final String replicationId;
    /**
     * When true the manager is asked with DiskCleanup.REMOVE_ALL; when false disk cleanup is left
     * at DiskCleanup.AUTO.
     */
    protected boolean removeSeedDisks;
    @Autowired
    protected VcSiteRepo vcSiteRepo;

    // --cache variables
    protected VmReplication replicationInfo;
    // end of cache variables

    protected boolean storeDeletedReplication;

    /**
     * storeDeletedReplication chooses deleteAndStoreById over deleteById when the local record is
     * removed.
     */
    public VcStopJob(String replicationId, boolean removeSeedDisks, boolean storeDeletedReplication) {
        this.replicationId = replicationId;
        this.removeSeedDisks = removeSeedDisks;
        this.storeDeletedReplication = storeDeletedReplication;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        log.debug("Stopping vc replication {}", replicationId);
        jobExecution.onProgress(0);

        // The lookup passes the principal and admin flag. A missing record ends the job early with
        // a not-found warning and a null result rather than a failure.
        Optional<VmReplication> vmReplication = vmReplicationRepo.findById(replicationId, securityHolder.getPrincipal(), securityHolder.isAdmin());
        if (!vmReplication.isPresent()) {
            warnReplicationNotFound(jobExecution);
            return null;
        }
        // Cached for untagSource, stopH4ReplicationImpl and onSuccess, which read the field rather
        // than a parameter.
        this.replicationInfo =  vmReplication.get();

        VmReplication replicationInfo = vmReplication.get();
        String owner = replicationOwner(replicationInfo);

        // Without a manager replication id there is nothing to stop in the manager, so only the
        // local cleanup runs and the failover-test cleanup fork is skipped.
        if (replicationInfo.managerReplicationId == null) {
            log.warn("Replication {} has no h4 replication id.", replicationId);

            deleteC4VmReplication(jobExecution);
            boolean parentVappDeleted = deleteVappReplicationIfEmpty(replicationInfo.vappReplicationId);
            untagSource(parentVappDeleted);
            return null;
        }

        return cleanupTest(jobExecution, owner, replicationInfo);
    }

    /**
     * Forks the failover-test cleanup child job over progress 10 to 30 and continues with stopImpl
     * whichever way it ends. On failure the first child error, and its cause when that is an
     * Exception, is recorded as a warning before the parent is resumed, so a failed test cleanup
     * does not block the stop.
     */
    protected Void cleanupTest(JobExecution<Void> jobExecution, String owner, VmReplication replicationInfo) {
        return fork(jobExecution, 10.0, 30.0, jobFactory.mkPrivateVmCleanupFailoverTestJob((replicationId)),
                (parentExecution, succeeded, failed) -> {
                    if (!failed.isEmpty()) {
                        Exception firstError = failed.get(0).getError();
                        parentExecution.onWarning(firstError, firstError != null && firstError.getCause() instanceof Exception ? (Exception) firstError.getCause() : null);
                    }
                    jobEngine.resume(parentExecution, failedTaskIds -> stopImpl(jobExecution, owner, replicationInfo));
                },
                succeededTaskIds -> stopImpl(jobExecution, owner, replicationInfo));
    }

    /**
     * Local deletion and untagging happen before the manager call, so if the manager stop fails
     * the local record is already gone. Progress is set to 35 after the delete, and the manager
     * wait later maps completion to 99.
     */
    protected Void stopImpl(JobExecution<Void> jobExecution, String owner, VmReplication replicationInfo) {
        deleteC4VmReplication(jobExecution);

        jobExecution.onProgress(35);
        // The returned flag tells untagSource whether the source vApp tag must be cleared as well.
        boolean parentVappDeleted = deleteVappReplicationIfEmpty(replicationInfo.vappReplicationId);

        untagSource(parentVappDeleted);

        return stopH4Replication(jobExecution, owner, replicationInfo);
    }

    /**
     * Returns false, after raising the not-found warning, when the delete affected zero rows;
     * otherwise returns true.
     */
    protected boolean deleteC4VmReplication(JobExecution<Void> jobExecution) {
        boolean missing = false;
        if (storeDeletedReplication) {
            missing = vmReplicationRepo.deleteAndStoreById(replicationId) == 0;
        } else {
            missing = vmReplicationRepo.deleteById(replicationId) == 0;
        }

        if (missing) {
            warnReplicationNotFound(jobExecution);
            return false;
        }

        return true;
    }

    /**
     * Opens a peer client for the source site named in the cached record. Any failure, including
     * acquiring the client, is only logged, so untagging cannot fail the stop. The vApp is
     * untagged only when its replication was deleted along with this VM.
     */
    protected void untagSource(boolean parentVappDeleted) {
        String sourceSite = replicationInfo.sourceInfo.site;
        try (PeerClient client = peerConnector.acquire(sourceSite)) {
            client.tagVm(replicationInfo.vmId, false);
            if (parentVappDeleted) {
                client.tagVapp(replicationInfo.sourceInfo.vappId, false);
            }
        } catch (Exception e) {
            log.warn("Unable to untag VM/VApp", e);
        }
    }

    protected Void stopH4Replication(JobExecution<Void> jobExecution, String owner, VmReplication replicationInfo) {
        ApiTask<Void> mgrStopTask;
        // The manager client is acquired for the replication owner and closed as soon as the stop
        // task is submitted; waiting for the task happens after the try block.
        try (ManagerClient manager = managerConnector.acquire(owner)) {
            mgrStopTask = stopH4ReplicationImpl(manager);
            log.debug("Waiting for H4 Manager stop replication task {}", mgrStopTask);
        } catch (ReplicationNotFoundException e) {
            log.warn("Replication {} not found in manager. Perhaps this is a reattempt to stop the replication", replicationInfo.managerReplicationId);
            return null;
        } catch (Exception e) {
            log.warn("Unexpected error occurred during replication stop " + replicationId, e);
            jobExecution.onWarning(new FailedToStopReplication(replicationId), e);
            return null;
        }

        // Waits for the manager task with completion mapped to progress 99. On error the warning
        // is recorded and the execution is completed with null, so the job still ends without
        // failing.
        return nextStep(jobExecution, mgrStopTask, 99,
                result -> {
                    log.debug("H4 manager stop task completed successfully: {}" , mgrStopTask.id);
                    return null;
                },
                (ReplicationListener.OnError) err -> {
                    log.warn("Unable to stop replication in manager.", err);
                    jobExecution.onWarning(new FailedToStopReplication(replicationId), err);
                    jobExecution.onComplete(null);
                });
    }

    protected ApiTask<Void> stopH4ReplicationImpl(ManagerClient client) {
        // Example: removeSeedDisks true sends DiskCleanup.REMOVE_ALL, false sends
        // DiskCleanup.AUTO.
        return client.stopReplication(replicationInfo.managerReplicationId, removeSeedDisks ? DiskCleanup.REMOVE_ALL : DiskCleanup.AUTO);
    }

    protected void warnReplicationNotFound(JobExecution<Void> jobExecution) {
        log.warn("VM Replication with id {} is already deleted!", replicationId);
        VmReplicationNotFoundException warning = new VmReplicationNotFoundException(replicationId);
        jobExecution.onWarning(warning, warning);
    }

    @Override
    public void onSuccess(Void result) {
        // Tells the source peer to partially remove this replication. It sends a snapshot with
        // state FINISHED, health RED and no sync times, plus policy and datastore names resolved
        // from the caches. Any exception is logged, so the notification does not change the job
        // outcome.
        try {
            log.info("Updating peer for the removed replication.");
            VcloudStorageProfileCache.ReplicationStoragePolicyNames policyNames = storageProfileCache.getReplicationStoragePolicyNames(replicationInfo);
            VcloudDatastoreCache.ReplicationDatastoreLocation replicationDsLocations = datastoreCache.getReplicationDatastoreLocation(replicationInfo);

            SingleVmReplicationInfo singleVmReplicationInfo = replicationInfo.toVmReplicationInfo(
                    false, // paused
                    null, // status
                    null, // lastSucessfulFullSyncTime
                    null, // lastSucessfulIncSyncTime
                    DataConnectionState.FINISHED, //state
                    OverallHealth.RED, // health
                    null, // target dataStore
                    policyNames.idToName,
                    computePolicyCache.getPlacementPolicyName(replicationInfo.placementPolicy),
                    computePolicyCache.getSizingPolicyName(replicationInfo.sizingPolicy),
                    replicationDsLocations.moIdToLocation);
            updateSourcePeer(singleVmReplicationInfo, PeerReplicationInfo.UpdateType.partialRemove);
        } catch (Exception e) {
            log.warn("Could not notify source peer for the removed replication.", e);
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // The type "stop", resource type "vmReplication" and this id are what
        // C4TaskRepo.initNewTask uses to load the VM replication and fill in the task's peer and
        // org columns.
        return new WorkflowInfo("stop", "vmReplication", replicationId);
    }
}
