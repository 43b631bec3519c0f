/*
 * Wraps LockManager so a job step continues with next only while holding a lock. If the lock is
 * granted at once, lock runs next inline and returns its result. Otherwise it throws
 * SuspendExecution, and the lock manager later either resumes next through the job engine or runs
 * the timeout handler. A JobLock records at most one held lock at a time, kept in lockInfo until
 * releaseLock.
 */
package com.vmware.h4.jobengine.lock;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.jobengine.lock.exception.LockTimeoutException;

import java.util.ArrayList;
import java.util.List;

public class JobLock {

    protected final JobEngine jobEngine;

    protected final LockManager lockManager;

    protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;

    /**
     * Lock id and owner id of the held lock, or null. It can be set from the lock manager's
     * scheduler thread when a delayed grant arrives.
     */
    protected volatile String[] lockInfo = null;

    public JobLock(JobEngine jobEngine, LockManager lockManager, List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
        this.jobEngine = jobEngine;
        this.lockManager = lockManager;
        this.configurerClasses = configurerClasses;
    }

    public <R> R lock(String lockId,
                      long timeout,
                      String ownerId,
                      JobExecution<R> execution,
                      Job<R> next,
                      Runnable timeoutHandler) {
        if (lockInfo != null) {
            // The lock has been already obtained
            throw new IllegalStateException("You're not allowed to invoke lock(...) more than once per job, " +
                    "without calling releaseLock(...) between lock(...) invocations." +
                    "If you really need to lock multiple objects, then do so by using multiple JobLockers!");
        }
        // Collects the result of a synchronous grant. An empty list after obtain returns means
        // next has not run.
        final List<R> result = new ArrayList<R>();
        lockManager.obtain(lockId, timeout, ownerId, () -> {
                    // lockInfo is set before next runs, so a releaseLock call inside next already
                    // finds it.
                    lockInfo = new String[]{lockId, ownerId};
                    result.add(next.execute(execution));
                },
                timeoutHandler,
                (isLocked, r) -> {
                    // LockManager calls this runner with true when the lock is handed over on
                    // release, and with false when the wait expires. r is ignored because next is
                    // resumed through the engine instead.
                    if (isLocked) {
                        lockInfo = new String[]{lockId, ownerId};
                        jobEngine.resume(execution, next);
                    } else {
                        timeoutHandler.run();
                    }
                }, configurerClasses);
        // A zero timeout also leaves the list empty: the timeout handler has already run
        // synchronously, and SuspendExecution is still thrown.
        if (result.isEmpty()) {
            // the lock was not obtained synchronously
            throw new SuspendExecution();
        }
        return result.get(0);
    }

    public <R> R lock(String lockId,
                      long timeout,
                      String ownerId,
                      JobExecution<R> execution,
                      Job<R> next) {
        // The default timeout handler fails the execution with a LockTimeoutException naming the
        // owner and the lock.
        return lock(lockId, timeout, ownerId, execution, next,
                () -> fail(execution, new LockTimeoutException("Lock Timeout", ownerId, lockId)));
    }

    protected void fail(JobExecution<?> execution, Exception e) {
        execution.onFail(e);
    }

    /**
     * Releases one acquisition and clears lockInfo so lock may be called again. It does nothing
     * when no lock is recorded.
     */
    public void releaseLock() {
        if (lockInfo != null) {
            lockManager.release(lockInfo[0], lockInfo[1]);
            lockInfo = null;
        }
    }

}
