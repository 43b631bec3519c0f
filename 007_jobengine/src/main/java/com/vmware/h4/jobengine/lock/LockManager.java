/*
 * Reentrant named locks kept in memory that use callbacks instead of blocking. obtain grants a
 * free lock, or re-enters one held by the same owner id, and runs onLocked on the caller's thread.
 * Otherwise it queues the owner as a candidate and schedules an expiry after timeout milliseconds.
 * release lowers the count and, at zero, either removes the lock or passes it to the oldest
 * candidate, whose onLocked then runs on the scheduler. Each update is an optimistic
 * compare-and-replace on the map, retried up to maxAttempts times.
 */
package com.vmware.h4.jobengine.lock;

import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.jobengine.lock.exception.LiveLockException;
import com.vmware.h4.jobengine.lock.exception.LockingException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockManager {

    private static final Logger log = LoggerFactory.getLogger(LockManager.class);

    protected final ConcurrentHashMap<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

    protected final ScheduledExecutorService scheduler;

    protected final int maxAttempts;

    public LockManager(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
        this.maxAttempts = mkMaxAttempts();
    }

    public void obtain(String lockId, long timeout, String ownerId, Runnable onLocked, Runnable onTimeout) {
        // The default runner runs the handler directly whatever the outcome, with no thread
        // configurers.
        obtain(lockId, timeout, ownerId, onLocked, onTimeout, (isLocked, r) -> r.run(), Collections.emptyList());
    }

    public void obtain(String lockId,
                       long timeout,
                       String ownerId,
                       Runnable onLocked,
                       Runnable onTimeout,
                       DelayedRunner runner,
                       List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
        // Built lazily and kept across retries, so configurers are created only once a caller
        // actually has to wait.
        List<ThreadConfigurer<?>> configurers = null;
        for (int attempt = 0; attempt < maxAttempts; ++attempt) {
            Lock currentLock =
                    locks.putIfAbsent(lockId, new Lock(
                            new Owner(ownerId, onLocked, onTimeout, null, configurers), 1, Collections.emptyList()));
            if (currentLock == null) {
                log.debug("Owner: {} obtained lock: {}", ownerId, lockId);
                onLocked.run(); // lock, proceed
                return;
            }

            // Reentry is decided by owner id alone, so callers sharing an id share the lock.
            if (currentLock.currentOwner.id.equals(ownerId)) {
                Lock updatedLock = currentLock.inc();
                if (locks.replace(lockId, currentLock, updatedLock)) {
                    log.debug("Owner: {}, reentered lock: {}", ownerId, updatedLock);
                    onLocked.run();
                    return;
                }
            } else {
                // A zero timeout means a single try: onTimeout runs synchronously and no candidate
                // is queued.
                if (timeout == 0) {
                    log.debug("Timeout for owner {} and lock {}", ownerId, lockId);
                    onTimeout.run();
                    return;
                }
                if (configurers == null) {
                    configurers = ThreadConfigurer.initializeAll(configurerClasses);
                }
                Owner owner = new Owner(ownerId, onLocked, onTimeout, runner, configurers);
                Lock updatedLock = currentLock.pushCandidate(owner);
                if (locks.replace(lockId, currentLock, updatedLock)) {
                    // Expiry is scheduled only after the candidate is in the map. If the candidate
                    // is promoted first, expire no longer finds it queued and does nothing.
                    scheduler.schedule(() -> {
                        expire(owner, lockId);
                    }, timeout, TimeUnit.MILLISECONDS);
                    log.debug("Added candidate: {}, for lock: {}", owner, updatedLock);
                    return;
                }
            }
        }
        // Reached when every attempt, 30 by default, lost its replace race.
        throw new LiveLockException("Obtain LiveLock", ownerId, lockId);
    }

    public void release(String lockId, String ownerId) {
        for (int attempt = 0; attempt < maxAttempts; ++attempt) {
            Lock currentLock = locks.get(lockId);
            if (currentLock == null) {
                throw new LockingException("Release call without a matching lock call", null, lockId);
            }

            if (!currentLock.currentOwner.id.equals(ownerId)) {
                throw new LockingException("Invalid owner", ownerId, lockId);
            }

            // A holder stored in the map always has count 1 or more, so a lower count means the
            // stored state is inconsistent.
            if (currentLock.count < 1) {
                throw new LockingException("Bad acquisition count for currentOwner", currentLock.currentOwner.id, lockId);
            }

            Lock updated = currentLock.dec();
            if (updated.count == 0) {
                if (updated.candidates.isEmpty()) {
                    // Removing with the expected value fails if a candidate was added meanwhile,
                    // and the loop then retries with the new state.
                    if (locks.remove(lockId, currentLock)) {
                        log.debug("Released lock id: {}, lock: {}", lockId, currentLock);
                        return;
                    }
                } else {
                    Owner nextCandidate = updated.candidates.get(0);
                    updated = updated.popCandidate();
                    if (locks.replace(lockId, currentLock, updated)) {
                        log.debug("Lock id {} is now given to owner {}, lock: {}", lockId, nextCandidate, updated);
                        // Example: A holds the lock with count 1 and B waits. release(A) brings
                        // the count to 0 and makes B the holder with count 1. B's onLocked then
                        // runs on the scheduler through its runner, with locked true.
                        scheduler.execute(() ->
                                invokeHandler(true, nextCandidate.onLocked, nextCandidate.runner, nextCandidate.configurers));
                        return;
                    }
                }
            } else {
                if (locks.replace(lockId, currentLock, updated)) {
                    log.debug("Decreased lock count: {}, currentOwner: {}, new count is: {}",
                            lockId, currentLock, updated.count);
                    return;
                }
            }
        }
        throw new LiveLockException("Release LiveLock", ownerId, lockId);
    }

    /**
     * Runs on the scheduler once a candidate's timeout has passed.
     */
    protected void expire(Owner owner, String lockId) {
        for (int attempt = 0; attempt < maxAttempts; ++attempt) {
            Lock currentLock = locks.get(lockId);
            if (currentLock == null) {
                log.debug("expire: lock id no longer exists: {}", lockId);
                return; // the lock id no longer exists
            }
            Optional<Lock> updatedLock = currentLock.dropCandidate(owner);
            // Empty means the candidate is no longer queued, so no timeout fires.
            if (!updatedLock.isPresent()) {
                log.debug("expire: candidate {} obtained the lock {} in time", owner, lockId);
                return; // the candidate has successfully obtained the lock
            }
            if (locks.replace(lockId, currentLock, updatedLock.get())) {
                log.debug("Expiring candidate {} for lock {}", owner, lockId);
                // onTimeout runs on the scheduler thread, through the candidate's runner with
                // locked false.
                invokeHandler(false, owner.onTimeout, owner.runner, owner.configurers);
                return;
            }
        }
        log.error("LiveLock while expiring candidate {} for lock {}", owner, lockId);
    }

    protected void invokeHandler(boolean locked,
                                 Runnable handler,
                                 DelayedRunner runner,
                                 List<ThreadConfigurer<?>> configurers) {
        // Configurers prepare thread state for the handler and are always cleared afterwards, even
        // if the handler throws. A failing clear is only logged, so the remaining configurers are
        // still cleared.
        try {
            for (ThreadConfigurer<?> configurer : configurers) {
                configurer.configure();
            }
            runner.run(locked, handler);
        } finally {
            for (ThreadConfigurer<?> configurer : configurers) {
                try {
                    configurer.clear();
                } catch (Exception e) {
                    log.warn("Error while trying to clear thread configuration", e);
                }
            }
        }
    }

    /**
     * Overridable bound on the retries made by obtain, release and expire.
     */
    protected int mkMaxAttempts() {
        return 30;
    }

}
