/*
 * Serialises work per resource id. Each id maps to a reentrant lock plus a count of the threads
 * that hold it or wait for it, and tryWithLock runs a callback while holding that lock, waiting up
 * to the timeout in milliseconds. The count lets the map entry be dropped once no thread needs it,
 * so the map does not keep one lock for every id ever seen.
 */
package com.vmware.h4.common.util;

import com.vmware.h4.exceptions.common.FailedToAcquireResourceLockException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an id-based lock manager (i.e. allowing locks for specific entities, identified by ID).
 */
public class ResourceLockManager {

   private static final Logger log = LoggerFactory.getLogger(ResourceLockManager.class);

   private final Map<String, IdLock> locks = new ConcurrentHashMap<>();
   protected final long timeout;

   public ResourceLockManager() {
      this(20000); // defaults to 20 seconds
   }

   public ResourceLockManager(long timeout) {
      this.timeout = timeout;
   }

   public <R> R tryWithLock(UUID resourceId, Supplier<R> onLocked) {
      return this.tryWithLock(resourceId.toString(), onLocked);
   }

   public <R> R tryWithLock(String resourceId, Supplier<R> onLocked) {
      // Creating or reusing the entry and incrementing the count happen inside one atomic compute,
      // so a releasing thread cannot remove the entry between the lookup and the increment.
      IdLock resourceLock = this.locks.compute(resourceId, (k, v) -> {
         IdLock lock = v == null ? new IdLock() : v;
         lock.candidates.incrementAndGet(); // increase lock candidates counter
         return lock;
      });

      try {
         // The lock is reentrant, so a nested call on the same id from the same thread succeeds at
         // once and counts as a second candidate.
         if (!resourceLock.lock.tryLock(this.timeout, TimeUnit.MILLISECONDS)) {
            this.removeCandidateAndThrow(resourceId, resourceLock);
         }
         log.debug("Acquired lock for resource {}", resourceId);
      } catch (InterruptedException e) {
         this.removeCandidateAndThrow(resourceId, resourceLock);
      }

      try {
         return onLocked.get();
      } finally { // make sure that locks get released even if onLocked fails
         // The entry is removed only when the count reaches zero, meaning no other thread is
         // waiting on this lock. A caller that arrives afterwards gets a new lock, which is
         // harmless because the callback has already returned.
         this.locks.computeIfPresent(resourceId, (k, v) -> { // decrease lock candidates counter
            // if lock candidates counter hit 0, remove it from locks map
            return v.candidates.decrementAndGet() == 0 ? null : v;
         });
         // release lock
         resourceLock.lock.unlock();
         log.debug("Released lock for resource {}", resourceId);
      }
   }

   public void tryWithLock(UUID resourceId, Runnable onLocked) {
      this.tryWithLock(resourceId.toString(), onLocked);
   }

   public void tryWithLock(String resourceId, Runnable onLocked) {
      // Adapts the Runnable to the Supplier path, so locking and cleanup live in one place.
      Supplier<Void> wrapped = () -> {
         onLocked.run();
         return null;
      };
      this.tryWithLock(resourceId, wrapped);
   }

   private void removeCandidateAndThrow(String resourceId, IdLock resourceLock) {
      resourceLock.candidates.decrementAndGet(); // decrease lock candidates counter & throw exception
      log.error("Failed to acquire lock for resource {}", resourceId);
      throw new FailedToAcquireResourceLockException(resourceId);
   }

   private static class IdLock {
      public final ReentrantLock lock = new ReentrantLock();
      public final AtomicInteger candidates = new AtomicInteger();
   }

}
