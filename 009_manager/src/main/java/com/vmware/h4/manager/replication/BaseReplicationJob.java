package com.vmware.h4.manager.replication;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.task.H4ApiTaskToTaskConverter;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.h4.manager.api.exceptions.BadDiskPlacementException;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.job.SuspendableJob;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.services.ReplicationService;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.h4.replicator.api.exceptions.ReplicationPausedException;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.task.rest.client.TaskMonitor;
import com.vmware.task.rest.client.TaskMonitorService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Base class for replication jobs, providing replication locking, validation helpers
 * and suspension until tasks on remote peers complete.
 */
public class BaseReplicationJob extends SuspendableJob {
    private static final Logger log = LoggerFactory.getLogger(BaseReplicationJob.class);

    @Autowired
    protected ReplicationRepo replicationRepo;
    @Autowired
    protected LockManager lockManager;
    @Autowired protected ReplicationService replicationService;

    /**
     * 120000 is used when the property is absent. The value is passed unchanged to every
     * JobLock.lock call.
     */
    @Value("${default.lock.timeout:120000}")
    protected long defaultLockTimeout;

    /**
     * Volatile, because it is assigned after injection and read by lock and releaseLock, possibly
     * on other threads.
     */
    protected volatile JobLock replicationLocker;
    @Autowired protected ManagerPeerConnector peerConnector;
    @Autowired protected TaskMonitorService peerTaskMonitorService;

    @PostConstruct
    protected void initReplicationLocker() {
        // Built in @PostConstruct rather than the constructor, because jobEngine and lockManager
        // are only injected after construction.
        replicationLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
    }

    /**
     * Lock the current {@link com.vmware.h4.manager.api.replication.ReplicationInfo} by
     * acquiring a {@link com.vmware.h4.jobengine.lock.JobLock} for the specified
     * {@code enclosingJob}.
     *
     * @param replicationId the ReplicationInfo ID of interest.
     * @param enclosingJob the JobExecution to attach the JobLock to.
     */
    protected <R> R lock(String replicationId, JobExecution<R> enclosingJob, Job<R> next) {
        // The lock key is the replication ID, so jobs on the same replication run one at a time,
        // while jobs on different replications do not block each other. The enclosing task ID
        // identifies the holder.
        return replicationLocker.lock(replicationId, defaultLockTimeout,
                enclosingJob.task.id.toString(), enclosingJob, next);
    }

    protected void releaseLock() {
        // The null check covers a job whose @PostConstruct never ran.
        if (replicationLocker != null) {
            replicationLocker.releaseLock();
        }
    }

    /**
     * Converts the source VM's {@code excludedDiskKeys} key list to a set of UUIDs that correspond
     * to the same disks on the source VM. The user specifies {@code excludedDiskKeys} as a list of
     * keys, but the actual disk is identified by UUID. So here we're converting from a disk key to
     * the corresponding disk UUID.
     * @param srcVm the source VM's information.
     * @param excludedDiskKeys the list of excluded disks.
     * @return the set of disk UUIDs corresponding to {@code excludedDiskKeys}.
     */
    protected Set<UUID> getExcludedDisks(VmInfo srcVm, List<Integer> excludedDiskKeys) {
        // Duplicate keys collapse in the set, and keys with no matching disk are silently dropped.
        // For example, disks 2000->A and 2001->B with excluded keys [2001, 2001, 9999] give {B}.
        // Unknown keys are rejected only by validateExcludedDisks.
        Set<Integer> excludedKeys = new HashSet<>(excludedDiskKeys);
        return srcVm.disks.stream()
                .filter(d -> excludedKeys.contains(d.diskKey))
                .map(d -> d.uuid)
                .collect(Collectors.toSet());
    }

    protected ReplicationInfo getReplication(String replicationId) {
        return replicationService.getReplicationInfo(replicationId, currentOwner(), isAdmin());
    }

    /**
     * Admins act on behalf of the replication's owner. Everyone else always acts as themselves,
     * whoever owns the replication.
     */
    protected String owner(ReplicationInfo rep) {
        if (isAdmin()) {
            return rep.owner;
        }
        return currentOwner();
    }

    protected static void validateExcludedDisks(VmInfo srcVm, List<Integer> excludedDiskKeys) {
        // An empty excluded list always passes.
        Set<Integer> diskKeys =
                srcVm.disks.stream().map(d -> d.diskKey).collect(Collectors.toSet());

        // Make sure that all excluded disks are present in the source VM.
        if (excludedDiskKeys.stream().anyMatch(k -> !diskKeys.contains(k))) {
            throw new BadUserInput("excludedDiskKeys", excludedDiskKeys.toString());
        }
    }

    protected static void validateDiskPlacement(
            VmInfo srcVm, List<Integer> excludedDisks, List<DiskPlacement> placementInfos) {
        // toMap throws IllegalStateException if the source VM reports the same disk key twice. The
        // same applies to two placements with one diskKey below.
        Map<Integer, DiskInfo> srcDisksMap =
                srcVm.disks.stream().collect(Collectors.toMap(d -> d.diskKey, d -> d));
        Map<Integer, DiskPlacement> placementMap =   placementInfos.stream()
                .filter(p -> { // Validate the diskPath value.
                    // The check runs inside filter only for its side effect, and the filter always
                    // keeps the element. The suffix test is case-sensitive, applies after
                    // trimming, and a null diskPath throws NullPointerException.
                    if (!p.diskPath.trim().endsWith(".vmdk")) {
                        throw new BadUserInput("diskPath", p.diskPath);
                    }
                    return true;
                })
                .collect(Collectors.toMap(d -> d.diskKey, d -> d));

        // Make sure that the excluded disks don't have explicit disk placement info.
        Set<Integer> excludedSet = excludedDisks.stream().collect(Collectors.toSet());
        // removeAll only shrinks the set when an excluded disk also has a placement. For example,
        // excluded {2001, 2002} with placements {2000, 2001} leaves {2002}, and size 1 is not 2.
        int excludedCount = excludedSet.size();
        // Make sure there are no excluded disk entries in the placementMap.
        excludedSet.removeAll(placementMap.keySet());
        if (excludedSet.size() != excludedCount) {
            log.error("Found explicit disk placement for excluded disk(s).");
            // Retrieve the list of offending disk keys and propagate the exception.
            List<Integer> badDiskKeys = placementMap.keySet().stream()
                    .filter(k -> excludedDisks.contains(k)).collect(Collectors.toList());
            throw new BadDiskPlacementException(badDiskKeys);
        }

        // Make sure that the disk placement information only contains disks that are present
        // in the source VM.
        srcDisksMap.keySet().retainAll(placementMap.keySet());
        // The retainAll above works on the keySet view, so it removes entries from srcDisksMap
        // itself. For example, VM disks {2000, 2001} with placements {2000, 3000} leave {2000};
        // size 1 is not 2, and 3000 is reported.
        if (srcDisksMap.size() != placementMap.size()) {
            log.error("Found explicit disk placement(s) for disk(s) that are not present in the source VM.");
            // Retrieve the list of offending disk keys and propagate the exception.
            List<Integer> badDiskKeys = placementMap.keySet().stream()
                    .filter(k -> !srcDisksMap.containsKey(k)).collect(Collectors.toList());
            throw new BadDiskPlacementException(badDiskKeys);
        }
    }

    protected boolean isAlreadyRecovered(ReplicationInfo replicationInfo) {
        // A null destinationState or recoveryInfo counts as not recovered.
        return replicationInfo.destinationState != null
                && replicationInfo.destinationState.recoveryInfo != null
                && replicationInfo.destinationState.recoveryInfo.recoveryState == RecoveryState.COMPLETE;
    }

    protected void checkAlreadyRecovered(ReplicationInfo replicationInfo) {
        if (isAlreadyRecovered(replicationInfo)) {
            RecoveryInfo recoveryInfo = replicationInfo.destinationState.recoveryInfo;
            throw new AlreadyRecoveredException(replicationInfo.id,
                    recoveryInfo.recoveryState.toString(), recoveryInfo.vcId,
                    recoveryInfo.vmId, recoveryInfo.vmName);
        }
    }

    /**
     * Checks to see whether a replication is paused, and raises an exception if it is.
     *
     * @param replicationInfo the info describing the replication to check.
     * @throws ReplicationPausedException if the specified ReplicationInfo is paused.
     */
    protected void checkPaused(ReplicationInfo replicationInfo) {
        if (replicationInfo.isPaused) {
            throw new ReplicationPausedException();
        }
    }

    protected <R, RT> R peerStep(JobExecution<R> execution, String remotePeer, H4ApiTask<RT> task,
                                 int progressTo, ReplicationListener.NextStep<R, RT> nextStep) {
        // By default a failed remote task fails the enclosing job with the remote error.
        return peerStep(execution, remotePeer, task, progressTo, nextStep, e -> execution.onFail(e));
    }

    /**
     * This method suspends the specified {@link JobExecution} until a specified remote task,
     * polled for on the specified peer, completes.
     *
     * @param execution the JobExecution instance that will be suspended.
     * @param remotePeer the peer that controls the task to be polled.
     * @param remoteTask the task that will be monitored remotely, and which will determine when the job continues.
     * @param progressTo the progress (a value from 0 to 100) that this Job will advance to at the remotely-executed task's completion.
     * @param nextStep the next Task (i.e. what happens after the {@code remoteTask} completes) if the remote task
     *      completes successfully.
     * @param onError what to do if the remotely-executed Task fails.
     */
    protected <R, RT> R peerStep(JobExecution<R> execution, String remotePeer, H4ApiTask<RT> remoteTask,
                                 int progressTo, ReplicationListener.NextStep<R, RT> nextStep, ReplicationListener.OnError onError) {
        // The client is closed as soon as the monitor is registered. Later polling goes through
        // refresher, which acquires its own client by site name.
        try (ManagerPeerClient peer = peerConnector.acquire(remotePeer)) {
            return peerStep(execution, peer, remoteTask, progressTo, nextStep, onError);
        }
    }

    protected <R, RT> R peerStep(JobExecution<R> execution, ManagerPeerClient peer, H4ApiTask<RT> remoteTask,
                                 int progressTo, ReplicationListener.NextStep<R, RT> nextStep, ReplicationListener.OnError onError) {
        // The listener receives the current progress as its start and progressTo as its end.
        taskMonitor(peer).register(remoteTask.id,
                new ReplicationListener<R, RT>(execution, jobEngine, nextStep, onError, execution.getProgress(), progressTo));
        log.debug("Suspending execution for task {}, waiting for remote peer task {} to complete",
                execution.task.id, remoteTask.id);
        // This always throws and never returns normally. The return type only lets callers write
        // "return peerStep(...)".
        throw new SuspendExecution();
    }

    protected TaskMonitor taskMonitor(ManagerPeerClient peer) {
        // The refresher is bound to the site name, not to this client, because this client is
        // closed once peerStep returns.
        return peerTaskMonitorService.taskMonitor(peer.site, refresher(peer.site), new H4ApiTaskToTaskConverter(), peer.jsonConverter.mapper);
    }

    protected TaskMonitor.TaskRefresher refresher(String site) {
        return taskIds -> {
            // Each poll acquires a fresh client and runs under a SystemSession instead of the
            // caller's identity. Both are closed after the poll.
            try (SystemSession ignored = new SystemSession();
                 ManagerPeerClient client = peerConnector.acquire(site)) {
                return client.task.pollTasks(taskIds, null, Optional.of(site));
            }
        };
    }
}
