/*
 * Shared base for DM replication jobs, supplying a per-job lock helper, an owner-scoped
 * replication lookup, delayed resumption on the dmInitialSyncScheduler and a countdown retry.
 * Subclasses call lock() to run their next step under a lock keyed by a replication id and owned
 * by the task id, and onCompleted() releases whatever the locker holds once the task ends.
 * runAfter() and retry() hand a continuation to the job engine, which resumes it later on that
 * scheduler.
 */
package com.vmware.h4.manager.h4dm.job;

import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.h4dm.DmJobFactory;
import com.vmware.h4.manager.h4dm.DmReplicationRepo;
import com.vmware.h4.manager.h4dm.DmReplicationService;
import com.vmware.h4.manager.h4dm.DmReplicationStateRepo;
import com.vmware.h4.manager.job.SuspendableJob;
import com.vmware.h4.replicator.api.inventory.DiskInfo;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public abstract class BaseDmReplicationJob<T> extends SuspendableJob
    implements Job<T>, JobListener<T> {

    private static final Logger log = LoggerFactory.getLogger(BaseDmReplicationJob.class);

    @Autowired
    protected DmJobFactory jobFactory;

    //<editor-fold desc="Runtime Dependencies" >

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected DmReplicationService replicationService;

    @Autowired
    protected DmReplicationRepo replicationRepo;

    @Autowired
    protected DmReplicationStateRepo stateRepo;

    @Autowired
    protected LockManager lockManager;

    @Autowired
    protected ApiErrorProvider apiErrorProvider;

    @Autowired
    @Qualifier("dmInitialSyncScheduler")
    protected ScheduledExecutorService dmInitialSyncScheduler;
    // </editor-fold>

    //<editor-fold desc="Configuration" >
    @Value("${default.retry.delay:10000}")
    protected long retryDelay;

    @Value("${default.lock.timeout:120000}")
    protected long defaultLockTimeout;
    //</editor-fold>

    protected volatile JobLock replicationLocker;

    /**
     * Runs after field injection, so lockManager is already set when the JobLock is built; each
     * job instance gets its own locker.
     */
    @PostConstruct
    protected void initReplicationLocker() {
        this.replicationLocker = new JobLock(
            jobEngine,
            lockManager,
            ThreadConfig.THREAD_CONFIGURERS
        );
    }

    /**
     * Requests lockId with defaultLockTimeout (default 120000) as the timeout, records this
     * execution's task id as the holder, and continues with next; the overload below also takes a
     * handler for the timeout case.
     */
    protected <R> R lock(String lockId, JobExecution<R> execution, Job<R> next) {
        return replicationLocker.lock(
            lockId,
            defaultLockTimeout,
            execution.task.id.toString(),
            execution,
            next
        );
    }

    protected <R> R lock(String lockId, JobExecution<R> execution, Job<R> next, Runnable timeoutHandler) {
        return replicationLocker.lock(
            lockId,
            defaultLockTimeout,
            execution.task.id.toString(),
            execution,
            next,
            timeoutHandler
        );
    }

    protected DmReplicationInfo getReplicationInfo(String replicationId) {
        return replicationRepo.getReplication(
            replicationId,
            currentOwner(),
            isAdmin()
        );
    }

    /**
     * Maps excluded disk keys to disk UUIDs; keys with no matching disk are dropped and duplicates
     * collapse. Example: disks {2000→A, 2001→B} with excluded [2001, 2001, 3000] give {B}; an
     * empty exclusion list gives an empty set.
     */
    protected Set<UUID> getExcludedDisks(List<DiskInfo> disks, List<Integer> excludedDiskKeys) {
        Set<Integer> excludedKeys = excludedDiskKeys.stream().collect(Collectors.toSet());
        return disks.stream()
                    .filter(disk -> excludedKeys.contains(disk.diskKey))
                    .map(disk -> disk.uuid)
                    .collect(Collectors.toSet());
    }

    protected <R> R runAfter(long delay, JobExecution<R> execution, Job<R> nextStep) {
        return jobEngine.resumeLater(dmInitialSyncScheduler, delay, execution, nextStep);
    }

    /**
     * Schedules op with retryCount - 1 after retryDelay (default 10000); with retryCount 3 it logs
     * 3 remaining and later runs op.apply(2). When retryCount is 0 or less nothing is scheduled
     * and the method just returns, so the caller must handle exhaustion.
     */
    protected <R> void retry(JobExecution<R> jobExecution, int retryCount,
                             Function<Integer, R> op) {

        if (retryCount > 0) {
            log.info("Retrying operation. Attempts remaining: {}", retryCount);
            jobExecution.touch();
            runAfter(retryDelay, jobExecution, nothing -> op.apply(retryCount - 1));
        }
    }

    /**
     * Returns true when scheduling the retry raised SuspendExecution, which is swallowed here
     * rather than propagated; returns false when no retry was scheduled or runAfter returned
     * normally.
     */
    protected <R> boolean retryTask(JobExecution<R> jobExecution, int retryCount,
                                    Function<Integer, R> op) {

        try {
            retry(jobExecution, retryCount, op);
            return false;
        } catch (SuspendExecution e) {
            return true;
        }
    }

    @Override
    public void onCompleted(Task<T> completedTask) {

        releaseLock();
    }

    protected void releaseLock() {

        replicationLocker.releaseLock();
    }
}
