/*
 * Shared logic for jobs that turn a replicator's maintenance mode on or off. execute takes a lock
 * named after the replicator and runs the subclass's onLock under it, and onCompleted releases
 * that lock. A subclass asks each remote peer manager to make the same change, then calls
 * waitPeerTasks, which passes the returned task ids to waitTasks. waitTasks starts background
 * monitoring and suspends the job by throwing, and its callbacks later resume the job through
 * jobEngine. When a peer fails, the job gets a warning for that site rather than a failure.
 */
package com.vmware.h4.manager.replicator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.task.H4ApiTaskToTaskConverter;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.h4.manager.api.exceptions.FailedToChangeReplicatorMaintenanceModeStateForSiteException;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.converters.TaskToH4ApiTaskConverter;
import com.vmware.h4.manager.job.SuspendableJob;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.task.rest.client.ChildTaskManager;
import com.vmware.task.rest.client.TaskMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class BaseMaintenanceModJob extends SuspendableJob implements Job<ReplicatorInfo>, JobListener<ReplicatorInfo> {

    private static final Logger log = LoggerFactory.getLogger(BaseMaintenanceModJob.class);

    /**
     * The replicator id is appended to this prefix, so enter and exit jobs for the same replicator
     * compete for one lock.
     */
    protected static final String JOB_LOCK_PREFIX = "maintenance_mode_";

    @Autowired
    protected ReplicatorService replicatorService;
    @Autowired
    protected LockManager lockManager;
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected PeerRepo peerRepo;
    @Autowired
    protected ManagerPeerConnector peerConnector;
    @Autowired
    protected TaskToH4ApiTaskConverter apiTaskConverter;
    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * Timeout of the maintenance mode lock.
     */
    @Value("${maintenance.mode.lock.timeout:1200000}")
    protected long lockTimeout;

    protected final UUID replicatorId;

    /**
     * Set only in execute. It stays null if execute never ran, and onCompleted checks for that.
     */
    protected JobLock jobLock;

    public BaseMaintenanceModJob(UUID replicatorId) {
        this.replicatorId = replicatorId;
    }

    @Override
    public ReplicatorInfo execute(final JobExecution<ReplicatorInfo> jobExecution) {
        jobLock = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
        // The lock is held under this task's id, and onLock is passed as the callback that runs
        // once the lock is acquired.
        return jobLock.lock(JOB_LOCK_PREFIX + replicatorId.toString(), lockTimeout, jobExecution.task.id.toString(), jobExecution,
                unused -> onLock(jobExecution));
    }

    /**
     * Subclass work that runs while the maintenance-mode lock is held.
     */
    protected abstract ReplicatorInfo onLock(JobExecution<ReplicatorInfo> jobExecution);

    protected ReplicatorInfo waitPeerTasks(final JobExecution<ReplicatorInfo> jobExecution, final List<H4ApiTask<ReplicatorInfo>> peerTasks) {
        // With no peer tasks (no remote peers, or every peer call failed) the current replicator
        // record is returned without suspending.
        if (peerTasks.isEmpty()) {
            return replicatorRepo.getByInstanceId(replicatorId);
        }

        Map<TaskMonitor, List<UUID>> siteMonitorToTaskIds = new HashMap<>();
        Map<UUID, String> taskIdToSite = new HashMap<>();
        peerTasks.forEach(t -> {
            // Each peer task gets a monitor for its own site. taskIdToSite lets failure handling
            // name the site of each failed task.
            siteMonitorToTaskIds.put(peerTaskMonitor(t.site), List.of(t.id));
            taskIdToSite.put(t.id, t.site);
        });

        // Waiting for peers is the last phase, so progress is driven up to 99.
        return waitTasks(jobExecution, siteMonitorToTaskIds, 99,
                st -> {
                    log.debug("Peer tasks for changing replicator {} maintenance mode state" +
                            "have completed successfully.", replicatorId);
                    return replicatorRepo.getByInstanceId(replicatorId);
                },
                (st, ft) -> {
                    log.warn("Some or all peers have failed to change replicator {} maintenance mode state.",
                            replicatorId);
                    // Failures only become per-site warnings. The job is then resumed with the
                    // replicator's current record, so peer failures do not fail the job.
                    ft.forEach(t -> warnPeerSiteFailedToChangeMaintenanceModeState(jobExecution, taskIdToSite.get(t.id), t.getError()));
                    jobEngine.resume(jobExecution, je -> replicatorRepo.getByInstanceId(replicatorId));
                });
    }

    protected List<H4ApiTask<ReplicatorInfo>> triggerMaintenanceModeChangeForPeers(final JobExecution<ReplicatorInfo> jobExecution,
                                                                                   final Function<ManagerPeerClient, H4ApiTask<ReplicatorInfo>> op) {
        log.debug("Triggering maintenance mode state change for replicator {} in peer sites", replicatorId);

        final List<H4ApiTask<ReplicatorInfo>> tasks = new ArrayList<>();

        // Peers are contacted one at a time. The local entry is skipped because the calling job
        // has already changed the local state.
        for (final ManagerPeerInfo peer : peerRepo.all()) {
            if (peer.isLocal) {
                continue;
            }

            jobExecution.touch();

            // Any exception from acquiring the client or from op becomes a warning, and that peer
            // is left out of the returned list. try-with-resources closes the client in both
            // cases.
            try (final ManagerPeerClient client = peerConnector.acquire(peer)) {
                tasks.add(op.apply(client));
            } catch (final Exception e) {
                warnPeerSiteFailedToChangeMaintenanceModeState(jobExecution, peer.site, e);
            }
        }

        return tasks;
    }

    protected void warnPeerSiteFailedToChangeMaintenanceModeState(final JobExecution<ReplicatorInfo> jobExecution,
                                                                  final String site, final Exception e) {
        log.warn("Failed to change replicator {} maintenance mode state for site {}", replicatorId, site, e);

        // Recorded on the execution as a warning naming the site, not as a job failure.
        jobExecution.onWarning(new FailedToChangeReplicatorMaintenanceModeStateForSiteException(replicatorId.toString(), site), e);
    }

    protected TaskMonitor peerTaskMonitor(final String peer) {
        // Each poll opens a new peer client for that site and closes it afterwards. Polled API
        // tasks are converted with H4ApiTaskToTaskConverter.
        return taskMonitorService.taskMonitor(peer,
                ids -> {
                    try (final ManagerPeerClient peerClient = peerConnector.acquire(peer)) {
                        return peerClient.task.pollTasks(ids, null, Optional.of(peer));
                    }
                },
                new H4ApiTaskToTaskConverter(),
                objectMapper);
    }

    /**
     * Never returns normally: it starts monitoring the tasks, throws SuspendExecution, and the job
     * continues in the callbacks. Child progress (0 to 100) is mapped onto the range from the
     * current progress to progressTo. For example, start 40, progressTo 65 and child 50% give 40 +
     * 0.5 × 25 = 52.5. On success, warnings are forwarded and next runs on the results via
     * jobEngine.resume. On any failure, warnings of both succeeded and failed tasks are forwarded,
     * and onError must resume or fail the job itself.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected ReplicatorInfo waitTasks(final JobExecution<ReplicatorInfo> jobExecution,
                                       final Map<TaskMonitor, List<UUID>> monitorToTaskIds,
                                       final int progressTo,
                                       final Function<List<?>, ReplicatorInfo> next,
                                       final BiConsumer<List<Task<Object>>, List<Task<Object>>> onError) {
        final int progressStart = jobExecution.getProgress();
        final int progressRange = progressTo - progressStart;

        final ChildTaskManager<?> childTaskManager = new ChildTaskManager<Object>(
                monitorToTaskIds,
                totalProgress -> {
                    final double parentProgress = progressStart
                            + (totalProgress / 100.0) * progressRange;
                    jobExecution.onProgress(parentProgress);
                },
                succeeded -> {
                    succeeded.stream().flatMap(t -> t.warnings.stream()).forEach(jobExecution::onWarning);
                    jobEngine.resume(jobExecution, je -> next.apply(succeeded.stream().map(Task::getResult).collect(Collectors.toList())));
                },
                (succeeded, failed) -> {
                    log.warn("Remote task failures {}", failed);
                    succeeded.stream().flatMap(t -> t.warnings.stream()).forEach(jobExecution::onWarning);
                    failed.stream().flatMap(t -> t.warnings.stream()).forEach(jobExecution::onWarning);
                    onError.accept(succeeded, failed);
                });

        // Monitoring has to start before the throw, because its callbacks are the only thing that
        // resumes the suspended job.
        childTaskManager.startMonitoring();

        log.debug("Suspending execution for task {}, waiting for tasks {} to complete", jobExecution.task.id,
                monitorToTaskIds.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

        throw new SuspendExecution();
    }

    @Override
    public void onCompleted(final Task<ReplicatorInfo> completedTask) {
        // Releases the lock on completion. The null check covers a job that never reached execute.
        if (jobLock != null) {
            jobLock.releaseLock();
        }
    }
}
