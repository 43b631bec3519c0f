/*
 * Runs one sync of a disk replication as a chain of asynchronous steps inside a job execution:
 * prepare the source, prepare the destination, forward data from source to destination, wait for
 * the forwarding task, mark the destination disks synced, then run a clean-up child job. Each step
 * calls a replicator client and passes the returned remote task to nextStep or a
 * ReplicationListener, whose success callback calls the next method in the chain. Every step sends
 * its failures to retry, to cleanupSync followed by a rethrow, or to cleanupSyncOnTaskFail.
 * prepareSource sets the replication's syncing flag and onFail clears it, while onSyncSuccess
 * records that the initial sync has finished.
 */
package com.vmware.h4.manager.h4dm.job;

import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.common.tunnel.TunnelUtil;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.DmSyncSettings;
import com.vmware.h4.manager.services.ReplicatorPeerClient;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.h4.replicator.api.h4dm.ForwardDataSettings;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationSettings;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceSettings;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.exception.SnapshotNotFoundException;
import com.vmware.h4.replicator.api.h4dm.exception.SyncCleanupFailedException;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.http.UriHelper;
import com.vmware.task.rest.model.ApiTask;

import java.net.URI;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * For a replication id sync a disk / vm to disk replication between the source and the destination.
 * 
 * The executed steps are: - 'prepareSyncSource' on source - 'prepareSyncDestination' on destination
 * - a 'forwardData' on source - monitor for the sync to complete - 'markDestinationDisksSynced' on the
 * destination - clean-up of the sync
 */
public class DmSyncJob extends BaseDmReplicationJob<DmReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(DmSyncJob.class);

    /**
     * Starting retry count that execute passes down the chain. It is injected from
     * sync.retry.count and defaults to 10. It is read in execute, so injection must have happened
     * before the job runs.
     */
    @Value("${sync.retry.count:10}")
    protected int retryCount;
    
    protected final String replicationId;
    
    protected final DmSyncSettings settings;

    /**
     * When false, execute calls prepareSource directly instead of inside lock(replicationId, ...).
     */
    protected final boolean needsLocking;

    public DmSyncJob(String replicationId, DmSyncSettings settings, boolean needsLocking) {
        this.replicationId = replicationId;
        this.settings = settings;
        this.needsLocking = needsLocking;
    }

    /**
     * Checks for a recovered replication before acquiring any lock or changing any state, so a
     * recovered replication is never marked as syncing.
     */
    @Override
    public DmReplicationInfo execute(JobExecution<DmReplicationInfo> jobExecution) {
        // Loaded before the recovered check because the AlreadyRecoveredException is built from
        // this info's recovery state, VC id, VM id and VM name.
        DmReplicationInfo replicationInfo = getReplicationInfo(replicationId);

        if (stateRepo.isRecovered(replicationId)) {
            log.error("Cannot sync the already recovered replication {}", replicationId);
            throw new AlreadyRecoveredException(replicationId,
                    replicationInfo.state.recoveryInfo.recoveryState.name(),
                    replicationInfo.settings.vcId,
                    replicationInfo.state.recoveryInfo.vmId,
                    replicationInfo.state.recoveryInfo.vmName);
        }

        log.debug("Initializing sync for replication {}", replicationId);

        if (!needsLocking) {
            log.debug("Skipping acquiring lock for {}, proceeding with the source preparation",
                    replicationId);
            return prepareSource(jobExecution, replicationInfo, retryCount);
        }

        return lock(replicationId, jobExecution, unused -> {
            return prepareSource(jobExecution, replicationInfo, retryCount);
        });
    }

    /**
     * First step of the chain and the place every retry restarts. It is re-entered with the retry
     * count handed over by retry/retryTask, and each later step passes that count on.
     */
    protected DmReplicationInfo prepareSource(JobExecution<DmReplicationInfo> jobExecution,
            DmReplicationInfo replicationInfo, int retryCount) {
        // The syncing flag set here is cleared in onFail.
        stateRepo.setSyncing(replicationId);
        if (replicationRepo.setInitialSyncInProgress(replicationId)) {
            log.debug("Updated initial sync state for {} to in-progress", replicationId);
        }
        log.debug("Preparing source for sync of {} ({})",
                replicationInfo.settings.vmId, replicationId);

        // The sync id is the job engine's own task id. The source echoes it back as
        // prepareSourceResponse.syncId, which the later steps use.
        UUID newSyncId = jobExecution.task.id;
        UUID srcReplicatorId = replicationInfo.sourceLocation.replicatorId;
        ApiTask<PrepareSyncSourceResponse> task;
        try (ReplicatorClient src = replicatorConnector.acquire(srcReplicatorId)) {
            task = src.prepareSyncSource(replicationId, replicationInfo.owner,
                    new PrepareSyncSourceSettings(
                            newSyncId, Set.copyOf(replicationInfo.settings.excludedDiskKeys),
                            settings.disksOnly));
        } catch (Exception e) {
            log.error("Failed to initiate source preparation for sync of replication {}",
                    replicationId,
                    e);
            // The retry lambda restarts the whole chain from prepareSource. If control comes back
            // from retry, the clean-up child job runs and then the original exception is rethrown
            // from its continuation.
            retry(jobExecution, retryCount, i -> prepareSource(jobExecution, replicationInfo, i));
            return cleanupSync(jobExecution, unused -> {
                // sneakyThrow lets a checked exception leave the Function lambda unchanged,
                // without wrapping it.
                throw sneakyThrow(e);
            });
        }

        // On success the source response goes to postSourcePrepare. On failure the lambda either
        // schedules a retry and returns, or cleans up and fails the job.
        return nextStep(
                jobExecution, task, srcReplicatorId,
                20,
                (PrepareSyncSourceResponse pssr) -> postSourcePrepare(jobExecution,
                        replicationInfo,
                        pssr,
                        retryCount),
                e -> {
                    log.error("Failed to prepare source for sync of {} ({})", replicationInfo.settings.vmId, replicationId, e);

                    // A SnapshotNotFoundException is never retried. It goes straight to clean-up
                    // and failure, while every other error may be retried.
                    if (!(e instanceof SnapshotNotFoundException)
                            && retryTask(jobExecution,
                            retryCount,
                            i -> prepareSource(jobExecution,
                                    replicationInfo,
                                    i))) {
                        // A retry has been scheduled, so clean-up is skipped here; the restarted
                        // chain will clean up itself.
                        return;
                    }

                    cleanupSyncOnTaskFail(jobExecution, e);
                });
    }

    protected DmReplicationInfo postSourcePrepare(JobExecution<DmReplicationInfo> jobExecution,
            DmReplicationInfo replicationInfo,
            PrepareSyncSourceResponse prepareSourceResponse,
            int retryCount) {
        log.debug("Prepared source for sync {} of {} ({})",
                prepareSourceResponse.syncId,
                replicationInfo.settings.vmId,
                replicationId);

        // An empty locations list means the source has nothing to transfer. The sync finishes with
        // state idle, and the destination and forwarding steps are never called.
        if (prepareSourceResponse.locations.isEmpty()) {
            log.debug("Nothing to do for sync of replication {}", replicationId);
            return onSyncSuccess(jobExecution,
                    SourceReplicationState.State.idle,
                    replicationInfo.settings.vmId);
        }

        return prepareDestination(jobExecution, replicationInfo, prepareSourceResponse, retryCount);
    }

    protected DmReplicationInfo prepareDestination(JobExecution<DmReplicationInfo> jobExecution,
            DmReplicationInfo replicationInfo,
            PrepareSyncSourceResponse prepareSourceResponse,
            int retryCount) {
        log.debug("Preparing destination for sync {} of {} ({})",
                prepareSourceResponse.syncId,
                replicationInfo.settings.vmId,
                replicationId);
        // Only non-disk locations are sent to the destination, and only their file names. Disks
        // are sent separately as DiskInfo, converted from the source's disk list.
        var files = prepareSourceResponse.locations.stream()
                .filter(l -> l.isDisk == false)
                .map(l -> l.fileName)
                .collect(Collectors.toList());
        var disks = prepareSourceResponse.disks.stream()
                .map(d -> d.toDiskInfo())
                .collect(Collectors.toList());

        UUID dstReplicatorId = replicationInfo.destinationLocation.replicatorId;
        ApiTask<PrepareSyncDestinationResponse> task;
        try (ReplicatorClient dst = replicatorConnector.acquire(dstReplicatorId)) {
            task = dst.prepareSyncDestination(replicationId,
                    replicationInfo.owner,
                    new PrepareSyncDestinationSettings(
                            prepareSourceResponse.syncId, files, disks));
        } catch (Exception e) {
            log.error("Failed to initiate destination preparation for sync of replication {}",
                    replicationId,
                    e);
            // A failure to reach the destination also retries from prepareSource, so a retry
            // prepares the source again instead of only the destination.
            retry(jobExecution, retryCount, i -> prepareSource(jobExecution, replicationInfo, i));
            return cleanupSync(jobExecution, unused -> {
                throw sneakyThrow(e);
            });
        }

        return nextStep(jobExecution, task,  dstReplicatorId,
                40,
                (PrepareSyncDestinationResponse psdr) -> {
                    log.debug("Prepared destination for sync {} of {} ({})",
                            prepareSourceResponse.syncId,
                            replicationInfo.settings.vmId,
                            replicationId);
                    return sync(jobExecution,
                            replicationInfo,
                            prepareSourceResponse,
                            psdr,
                            retryCount);
                },
                e -> {
                    log.error("Failed to prepare destination for sync of {} ({})", replicationInfo.settings.vmId, replicationId, e);

                    // Unlike the source step, every failure type here may be retried, again
                    // restarting from prepareSource.
                    if (retryTask(jobExecution,
                            retryCount,
                            i -> prepareSource(jobExecution, replicationInfo, i))) {
                        return;
                    }

                    cleanupSyncOnTaskFail(jobExecution, e);
                });
    }

    protected DmReplicationInfo sync(JobExecution<DmReplicationInfo> jobExecution,
                                     DmReplicationInfo replicationInfo,
                                     PrepareSyncSourceResponse prepareSourceResponse,
                                     PrepareSyncDestinationResponse prepareDestinationResponse,
                                     int retryCount) {
        log.debug("Starting sync {} of {} ({})",
                prepareSourceResponse.syncId,
                replicationInfo.settings.vmId,
                replicationId);

        UUID srcReplicatorId = replicationInfo.sourceLocation.replicatorId;
        // Combines the source snapshot, the destination data mover's address, SNI name and
        // certificate, the locations on both sides and the source disks, so the source can push
        // data straight to the destination.
        ForwardDataSettings forwardDataSettings = new ForwardDataSettings(
                prepareSourceResponse.snapshotId,
                getDestinationDataMoverUrl(replicationInfo.destinationLocation.replicatorId),
                getDestinationDataMoverSni(replicationInfo.destinationLocation.replicatorId),
                prepareDestinationResponse.dataMoverCert,
                prepareDestinationResponse.locations,
                prepareSourceResponse.locations,
                prepareSourceResponse.disks);

        ApiTask<SourceDmReplicationInfo> task;
        try (ReplicatorClient src = replicatorConnector.acquire(srcReplicatorId)) {
            task = src.forwardData(replicationId, replicationInfo.owner, forwardDataSettings);
        } catch (Exception e) {
            log.error("Failed to initiate data forwarding for sync of replication {}",
                replicationId,
                e);
            retry(jobExecution, retryCount, i -> prepareSource(jobExecution, replicationInfo, i));
            return cleanupSync(jobExecution, unused -> {
                throw sneakyThrow(e);
            });
        }

        // Set once the forwarding task has been accepted, before monitoring begins.
        jobExecution.onProgress(50);

        // Monitoring follows the forwardData task id on the source replicator and keeps the
        // source's syncId for the final marking step.
        return monitorSync(jobExecution,
                replicationInfo, prepareSourceResponse.syncId, task.id, retryCount);
    }

    /**
     * Never returns normally. It registers a listener for the remote forwarding task and then
     * suspends the execution. The listener's success callback continues with
     * markDestinationDisksAsSynced, using the state from the source's result, and its error
     * callback goes to onSyncError.
     */
    protected DmReplicationInfo monitorSync(JobExecution<DmReplicationInfo> jobExecution,
            DmReplicationInfo replicationInfo,
            UUID syncId,
            UUID remoteTaskId,
            int retryCount) {
        ReplicationListener<DmReplicationInfo, SourceDmReplicationInfo> listener =
                new ReplicationListener<>(jobExecution, jobEngine,
                srcRep -> markDestinationDisksAsSynced(jobExecution,
                        srcRep.state,
                        replicationInfo,
                        syncId,
                        retryCount),
                e -> onSyncError(jobExecution, replicationInfo, retryCount, e),
                jobExecution.getProgress(), 95) {
                    // Besides the base handling, copies each remote progress update into the
                    // replication state so it is visible outside the job.
                    @Override
                    public void onUpdate(Task<SourceDmReplicationInfo> task) {
                        super.onUpdate(task);
                        stateRepo.updateSyncProgress(replicationId, task.progress);
                    }
                };

        UUID srcReplicatorId = replicationInfo.sourceLocation.replicatorId;
        try (ReplicatorPeerClient client = replicatorConnector.acquire(srcReplicatorId)) {
            taskMonitor(srcReplicatorId, client).register(remoteTaskId, listener);
        }

        log.debug("Suspending execution for task {}, waiting for remote sync task {} to complete",
            jobExecution.task.id, remoteTaskId);
        // Suspends the job until a listener callback continues the chain. Code placed after the
        // register call in this method would never run.
        throw new SuspendExecution();
    }

    /**
     * Only the host of the destination replicator's API URL is kept, combined with port 3030. For
     * example, an API host of rep-b gives a URI built from rep-b and 3030.
     */
    protected String getDestinationDataMoverUrl(UUID dstReplicatorId) {
        URI rtrApiUri = UriHelper.mkUri(
                replicatorRepo.findByInstanceId(dstReplicatorId).get().apiUrl
        );

        return UriHelper.mkUri(rtrApiUri.getHost(), 3030).toString();
    }

    protected String getDestinationDataMoverSni(UUID dstReplicatorId) {
        // An SNI server name is supplied only when a tunnel endpoint is configured; otherwise the
        // forward settings carry null.
        return runtimeConfig.getTunnelEndpoint() == null
                ? null
                : TunnelUtil.mkH4dmServerName(dstReplicatorId);
    }

    /**
     * Final remote step of a sync that had data to transfer, called from the monitoring listener's
     * success callback.
     */
    protected DmReplicationInfo markDestinationDisksAsSynced(
            JobExecution<DmReplicationInfo> jobExecution,
            SourceReplicationState.State state, DmReplicationInfo replicationInfo,
            UUID syncId, int retryCount) {
        log.debug("Marking destination disks for sync {} of replication {} as synced..",
                syncId,
                replicationId);

        jobExecution.touch();

        try (ReplicatorClient dst = replicatorConnector.acquire(
                replicationInfo.destinationLocation.replicatorId)) {
            dst.markDestinationDisksSynced(replicationId, replicationInfo.owner, syncId);
        } catch (Exception e) {
            log.error("Failed to mark destination disks for sync {} of replication {} as synced.",
                syncId,
                replicationId,
                e);
            // Unlike the earlier steps, a retry here repeats only this marking call, with the same
            // syncId and source state, instead of restarting the sync.
            retry(jobExecution, retryCount, i -> markDestinationDisksAsSynced(
                jobExecution, state, replicationInfo, syncId, i));
            return cleanupSync(jobExecution, unused -> {
                throw sneakyThrow(e);
            });
        }

        return onSyncSuccess(jobExecution, state, replicationInfo.settings.vmId);
    }

    /**
     * Shared end point for a sync with nothing to transfer (state idle) and for a completed
     * transfer (state from the source). It records that the initial sync finished and stores the
     * state before cleaning up.
     */
    protected DmReplicationInfo onSyncSuccess(JobExecution<DmReplicationInfo> jobExecution,
            SourceReplicationState.State state, String vmId) {
        log.debug("Completed sync for {} ({})", vmId, replicationId);
        if (replicationRepo.setInitialSyncFinished(replicationId)) {
            log.debug("Updated initial sync state for {} to finished", replicationId);
        }
        stateRepo.updateReplicationState(replicationId, state, null, null);

        // The identity continuation makes the job return whatever the clean-up step passes on.
        // This is null when clean-up itself failed.
        return cleanupSync(jobExecution, ri -> ri);
    }

    /**
     * Error path of the monitoring listener. It retries from prepareSource when retryTask allows
     * it, and otherwise cleans up and fails.
     */
    protected void onSyncError(JobExecution<DmReplicationInfo> jobExecution,
            DmReplicationInfo replicationInfo, int retryCount, Exception e) {
        log.error("Monitoring of sync for replication {} has failed.", replicationId, e);

        if (retryTask(jobExecution, retryCount,
                i -> prepareSource(jobExecution, replicationInfo, i))) {
            return;
        }

        cleanupSyncOnTaskFail(jobExecution, e);
    }

    /**
     * Called from remote-task callbacks, so the execution is resumed through the job engine before
     * clean-up runs. After clean-up the job is failed with the original error and returns null.
     */
    protected void cleanupSyncOnTaskFail(JobExecution<DmReplicationInfo> jobExecution, Exception e) {
        jobEngine.resume(jobExecution, je -> cleanupSync(jobExecution, unused -> {
                jobExecution.onFail(e);
                return null;
            }));
    }

    /**
     * Runs CleanupDmSyncJob as a child job over the next 5 progress points. For example, at
     * progress 50 the child reports from 50 to 55. If the clean-up fails, it is recorded only as a
     * warning and nextStep still runs, with null as its input.
     */
    protected DmReplicationInfo cleanupSync(JobExecution<DmReplicationInfo> jobExecution,
            Function<DmReplicationInfo, DmReplicationInfo> nextStep) {
        int progressFrom = jobExecution.getProgress();
        int progressTo = progressFrom + 5;
        CleanupDmSyncJob job = jobFactory.mkCleanupDmSyncJob(replicationId, false);
        return childJob(job, jobExecution, progressFrom, progressTo, e -> {
            log.warn("Sync clean-up for replication {} has failed.", replicationId);
            jobExecution.onWarning(new SyncCleanupFailedException(replicationId), e);
            jobEngine.resume(jobExecution, je -> nextStep.apply(null));
        }, nextStep);
    }

    /**
     * Besides the initial-sync delay and the syncing flag reset, the last error is stored for
     * every failure except AlreadyRecoveredException. That exception is thrown by execute before
     * any sync state has been set.
     */
    public void onFail(Exception e) {
        replicationRepo.delayInitialSync(replicationId);
        stateRepo.clearSyncing(replicationId);
        if (!(e instanceof AlreadyRecoveredException)) {
            stateRepo.updateLastError(replicationId, apiErrorProvider.convertException(e));
        }
    }

    /**
     * Labels this job as a "sync" workflow on a "dmReplication" for this replication id.
     */
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("sync", "dmReplication", replicationId);
    }

    /**
     * Rethrows the given throwable without declaring it, so checked exceptions can escape lambdas.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
