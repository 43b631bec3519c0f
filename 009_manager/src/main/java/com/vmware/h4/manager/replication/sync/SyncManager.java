package com.vmware.h4.manager.replication.sync;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.manager.api.exceptions.LockTimeoutException;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.exceptions.SourceReplicationNotFoundException;
import com.vmware.h4.manager.api.exceptions.SyncCancelledException;
import com.vmware.h4.manager.api.exceptions.SyncTimeoutException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.replicator.InstanceListener;
import com.vmware.h4.manager.replicator.SourceStateListener;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.replicator.api.exceptions.InvalidVmStateException;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.api.replication.source.SyncRequestResult;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Keeps track of all pending manual sync requests, their progress status, etc.
 *
 * Whenever a sync() API request is received by the manager, it will trigger a manual instance at
 * the primary replicator and keep track of its progress. This will eventually cause all the
 * pending sync jobs waiting on that replication to complete.
 *
 * At the same time, it keeps track of different syncs pending for a single replication
 * and will potentially re-trigger them
 */
@Service
public class SyncManager implements SourceStateListener, InstanceListener {
   /**
    * Instances are shared by the request path, the update workers and the health monitor, so every
    * method that touches "states" or a SyncState takes the monitor, the state lock, or both.
    */
   private final static Logger log = LoggerFactory.getLogger(SyncManager.class);

   /**
    * Keyed by replication id and guarded by the "this" monitor; entries are removed only by
    * clearCompletedRequests and cancelOutstandingSyncs.
    */
   protected final Map<String, SyncState> states = new HashMap<>();

   protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;

   protected final TaskPoller taskPoller = new TaskPoller();

   /**
    * In milliseconds; how long an update worker waits for a state lock before dropping the update.
    */
   @Value("${syncmanager.state.update.timeout:20000}")
   protected long stateUpdateTimeout;

   @Autowired
   protected ReplicatorConnector replicatorConnector;

   @Autowired
   protected ReplicationRepo replicationRepo;

   @Autowired @Qualifier("syncManagerPool")
   protected ScheduledExecutorService threadPool;

   @Autowired
   protected H4SecurityHolder securityHolder;

   @Autowired
   private GenericServerExceptionProvider exceptionProvider;


   public SyncManager() {
      configurerClasses = ThreadConfig.THREAD_CONFIGURERS;
   }

   /**
    * requestSync requests to schedule manual instance on the source replicator.
    *
    * @param jobExecution Job execution is used to track the progress, status and completion of the sync().
    * @param replicationInfo Contains the information about the replication id.
    * @param sourceReplicator Contains the information about the source replicator id.
    */
   public void requestSync(final JobExecution<ReplicationInfo> jobExecution,
                           final ReplicationInfo replicationInfo, final ReplicatorInfo sourceReplicator) {
      jobExecution.onProgress(0); //signal the task as started

      // Up to 30 attempts with a 2000 ms sleep after each failure, so a caller waits about 60 s
      // before failing with LockTimeoutException.
      for(int i = 0; i < 30; i++) {
         if(requestSyncImpl(jobExecution, replicationInfo, sourceReplicator)) {
            log.trace("Registered a new outstanding sync request for replication {}", replicationInfo.id);
            return;
         }

         //touch the job to let the others know that it's still running
         jobExecution.touch();

         //hopefully whoever is holding the lock will soon release it
         try {
            Thread.sleep(2000);
         } catch (InterruptedException e) {
            // The job is failed here because its request was never registered, so nothing else
            // would complete it.
            log.warn("Could not register new sync request for replication {} due to an InterruptedException.", replicationInfo.id);
            jobExecution.onFail(new RuntimeException("Interrupted while registering new task for replication " + replicationInfo.id, e));
            return;
         }
      }

      log.warn("Could not register a new outstanding manual sync request for replication {}", replicationInfo.id);
      jobExecution.onFail(new LockTimeoutException(replicationInfo.id));
   }

   /**
    * Returns false only when another thread holds the state lock; true means the request is
    * registered and the lock has been released again.
    */
   protected boolean requestSyncImpl(final JobExecution<ReplicationInfo> jobExecution,
                                     final ReplicationInfo replicationInfo, final ReplicatorInfo sourceReplicator) {
      SyncState state;
      // The new state is locked before the monitor is released, so other threads that find it in
      // the map fail tryLock instead of slipping in before the first request is registered.
      synchronized (this) { //acquiring the main lock is first needed to prevent the state from going away in the background
         state = this.states.get(replicationInfo.id);
         if(state == null) {
            state = new SyncState(replicationInfo, sourceReplicator, jobExecution.user);
            this.states.put(replicationInfo.id, state);

            //it's the first time we access this state, create it and move on
            //acquire the lock right away to let the others know that we've secured the replication
            state.lock.lock();
         } else if(!state.lock.tryLock()) {
            //somebody is updating the state, wait until it is free
            log.warn("Could not register new sync request for replication {}, because the state lock is held by somebody else!", replicationInfo.id);
            return false;
         }
      }

      // The unlock in finally also runs if requestManualInstance throws, so one failing request
      // never leaves the replication locked.
      try {
         //acquire the lock and register the task and thread configurers
         state.addSyncRequest(jobExecution, ThreadConfigurer.initializeAll(configurerClasses));

         //if we have received no updates yet then we can safely schedule a new manual sync
         //otherwise it is enough for the caller to wait for the currently outstanding ones
         //to complete
         if(state.currentSync == null) {
            // A non-null currentSync means a manual instance has already been requested since the
            // last new instance, and the new request rides on it.
            requestManualInstance(state);
         }
      } finally {
         state.lock.unlock();
      }

      return true;
   }

   /** Calls the syncReplication method of the replicator to start a new sync.
    *
    * @param state Holds the state of the particular replication
    */
   protected void requestManualInstance(final SyncState state) {
      log.debug("Requesting manual sync for {}", state.replicationInfo.id);

      SyncRequestResult result;
      try {
         // trigger the instance
         try(ReplicatorClient replicator = this.replicatorConnector.acquire(state.sourceReplicator)) {
            ApiTask<SyncRequestResult> task = replicator.syncReplication(state.user, state.replicationInfo.id);
            log.debug("Replicator task id {}", task.id);

            //polls the replicator client every 100ms
            task = taskPoller.waitForTask(replicator.task, task.id,
                  (t) -> { /* nothing to report during task polling */ }, replicator.onBehalfOf(state.user),
                  SyncRequestResult.class, 100, 5 * 60 * 1000);

            // Only these two faults fail the outstanding requests; any other task failure returns
            // with the requests still pending, so the health check can retry.
            if (task.isFailed()) {
               final GenericServerException fault = this.exceptionProvider.get(task.getError());
               if(fault instanceof InvalidVmStateException) {
                  log.warn("Invalid vm state detected {}.", state.replicationInfo.id);
               }
               else if(fault instanceof SourceReplicationNotFoundException) {
                  log.warn("Missing source replication detected {}.", state.replicationInfo.id);
               }
               else {
                  log.warn("Manual sync replicator task failure: {}", task.getError());
                  return;
               }

               //Don't throw exception if the manual instance could not be created.
               //Instead, if such a fault is received clear all outstanding requests and return.
               for (final SyncState.SyncRequest request : state.requests) {
                  this.completeExecution(request.jobExecution, request.threadConfigurers, state.replicationInfo.id, fault);
               }
               state.requests.clear();
               return;
            }
            result = task.result;
         }
      } catch(Exception e) {
         //Don't throw exception if the manual instance could not be created.
         //Instead, the periodic health check will retry the sync if no update
         //has been received for a while.
         log.warn("Failed to trigger manual instance for replication " + state.replicationInfo.id, e);
         return;
      }

      if(log.isDebugEnabled()) {
         log.debug("Manual sync response for replication {}: {}", state.replicationInfo.id, result);
      }

      // An unrecognised result also leaves currentSync unset, so the next request or health check
      // will ask again.
      switch (result.result) {
         case NEW_INSTANCE_STARTED:
            state.triggeredNewSync(result.instanceKey);
            break;
         case FOUND_ONGOING_INSTANCE:
            state.foundOngoingSync(result.instanceKey);
            break;
         default:
            log.error("Unknown response from source replicator: " + result.result);
            break;
      }
   }

   /**
    * Runs asynchronously and blocks on the state lock, so it can be called while the caller still
    * holds that lock.
    */
   protected void scheduleManualInstance(final SyncState state) {
      threadPool.submit(() -> {
         state.lock.lock();
         try {
            // Requests may have been completed or timed out between scheduling and running this
            // task.
            if(!state.hasOutstandingRequests()) {
               //if by chance all the requests have finished but the state hasn't been cleaned up yet
               log.trace("No need to request a manual instance for replication {}", state.replicationInfo.id);
               return;
            }

            requestManualInstance(state);
         } finally {
            state.lock.unlock();
         }
      });
   }

   @Override
   public void onSourceState(List<SourceReplicationState> replicationStates) {
      // Handed to the pool so the notifying thread is not blocked by the monitor or state locks.
      threadPool.submit(()-> {onSourceStateImpl(replicationStates);});
   }

   protected void onSourceStateImpl(List<SourceReplicationState> replicationStates) {
      // The monitor is held only for lookup and dispatch; waiting for the state lock happens in
      // separate tasks, so the monitor is never held while blocking on a state lock.
      synchronized (this) { // keep the states from being removed while dispatching the updates
         for(final SourceReplicationState replicationState : replicationStates) {
            final SyncState state = this.states.get(replicationState.id);
            if(state == null) {
               //this is not an update for which we have pending sync requests
               continue;
            }
            threadPool.submit(()-> {
                  try {
                     // If the lock is not obtained within stateUpdateTimeout, the update is
                     // dropped and lastGoodState is not refreshed by it.
                     if(!state.lock.tryLock(stateUpdateTimeout, TimeUnit.MILLISECONDS)) {
                        log.warn("Discarding source update for replication {}, due to replication lock acquisition timeout.", replicationState.id);
                        return;
                     }
                     try {
                        state.onSourceState(replicationState);
                     }
                     finally {
                        state.lock.unlock();
                     }
                  }
                  catch (InterruptedException e) {
                     log.warn("Ignoring source state update for replication {}. Interrupted while waiting for replication lock.", replicationState.id);
                  }
               });
         }
      }
   }

   @Override
   public void onNewInstances(List<DestinationReplicationState> replicationStates) {
      threadPool.submit(()-> {onNewInstancesImpl(replicationStates);});
   }

   protected void onNewInstancesImpl(List<DestinationReplicationState> replicationStates) {
      synchronized (this) { // keep the states from being removed while dispatching the updates
         for(final DestinationReplicationState replicationState : replicationStates) {
            final SyncState state = this.states.get(replicationState.id);
            if(state == null) {
               //this is not an update for which we have pending sync requests
               continue;
            }
            threadPool.submit(()-> {
                  try {
                     if(!state.lock.tryLock(stateUpdateTimeout, TimeUnit.MILLISECONDS)) {
                        log.warn("Discarding instance notification for replication {}, due to replication lock acquisition timeout.", replicationState.id);
                        return;
                     }
                     try {
                        // onNewInstance also resets currentSync, so the call at line 310 starts a
                        // fresh manual instance.
                        final List<SyncState.SyncRequest> completedSyncs = state.onNewInstance(replicationState.latestInstance);

                        for(final SyncState.SyncRequest syncRequest : completedSyncs) {
                           log.debug("Manual Sync request for replication {} (generation {}, task {}) has been satisfied by instance {}",
                                 replicationState.id, syncRequest.generation, syncRequest.jobExecution.task.id, replicationState.latestInstance);
                           this.completeExecution(syncRequest.jobExecution, syncRequest.threadConfigurers, replicationState.id, null);
                        }

                        //there's one possible race condition where we completed satisfied pending strictly satisfied requests
                        //the request generation could be higher than the instance generation but this is not taken into
                        //account during request satisfaction. However, we'll fix this situation here to ensure the
                        //instance does indeed include all the changes from any outstanding requests.
                        if(state.hasOutstandingRequests()) {
                           requestManualInstance(state);
                        }
                     } finally {
                        state.lock.unlock();
                     }
                  } catch(InterruptedException e) {
                     log.warn("Ignoring new instance for replication {}. Interrupted while waiting for replication lock.", state.replicationInfo.id);
                  }
               });
         }
      }
   }

   /**
    * The caller must hold the monitor. States whose lock is busy are kept, and a later check will
    * retry them.
    */
   private void clearCompletedRequests() {
      // iterator is used to remove entries in hash map while iterating
      Iterator<Map.Entry<String, SyncState>> it = this.states.entrySet().iterator();
      while(it.hasNext()) {
         Map.Entry<String, SyncState> entry = it.next();
         SyncState state = entry.getValue();
         if(!state.lock.tryLock()) {
            //if we cannot grab the lock immediately, move to the next state
            //any incoming state updates or new requests will grab the lock right away
            continue;
         }

         try {
            if(!state.hasOutstandingRequests()) {
               //if by chance all the requests have finished but the state hasn't been cleaned up yet
               log.debug("Replication {} no longer has any syncs", state.replicationInfo.id);
               it.remove();
            }
         } finally {
            state.lock.unlock();
         }
      }
   }

   /**
    * The configurers are applied on this thread before the job is completed, and are always
    * cleared in finally. Errors while clearing are logged and not rethrown.
    */
   protected void completeExecution(final JobExecution<ReplicationInfo> execution,
                                    final List<ThreadConfigurer<?>> threadConfigurers,
                                    final String replicationId, final Exception fault) {
      try {
         for(final ThreadConfigurer<?> configurer : threadConfigurers) {
            configurer.configure();
         }

         if(fault != null) {
            log.warn("Failing sync request " + execution.task.id + " for replication " + replicationId);
            execution.onFail(fault);
            return;
         }

         //we need to grab a new instance of the replication
         //since we'd like to return an updated version to the caller
         final Optional<ReplicationInfo> result;
         // This is evaluated after the configurers have run, on the completing thread.
         result = this.replicationRepo.getReplication(replicationId, execution.user, this.securityHolder.isReadWriteAdmin());

         if(!result.isPresent()) {
            log.warn("Replication " + replicationId + " has disappeared during a manual sync.");
            execution.onFail(new ReplicationNotFoundException(replicationId));
            return;
         }

         execution.onComplete(result.get());
      } finally {
         for(final ThreadConfigurer<?> configurer : threadConfigurers) {
            try {
               configurer.clear();
            }  catch(Exception e) {
               log.warn("Error while trying to clear thread configuration", e);
            }
         }
      }
   }

   /**
    * Exceptions are logged and not rethrown, because an exception escaping a
    * scheduleWithFixedDelay task would stop all later runs.
    */
   protected void checkSyncHealth() {
      try {
         checkSyncHealthImpl();
      } catch(Exception e) {
         log.warn("Unhandled exception while health-checking manual sync tasks", e);
      }
   }

   protected void checkSyncHealthImpl() {
      //we could allow for slightly outdated time here, since we just need an approximation
      final long now = System.currentTimeMillis();
      synchronized (this) {
         clearCompletedRequests();
         // Emptied states are removed first, so the loop below only visits states that still have
         // requests or were locked.
         for(final SyncState state : this.states.values()) {
            final String replicationId = state.replicationInfo.id;
            if(!state.lock.tryLock()) {
               log.warn("Replication {} is locked, skipping health-check", replicationId);
               continue;
            }

            try {
               //touch the task so that it does not get cleaned up
               for (final SyncState.SyncRequest request : state.requests) {
                  // Every request is touched on each 30 s run, so waiting jobs are not treated as
                  // abandoned.
                  request.jobExecution.touch();
               }

               //see if we've received any updates on the source
               //for this replication within the last 60 seconds
               if (now - state.lastGoodState < 60 * 1000) {
                  log.trace("Replication {} is receiving proper source updates", replicationId);
                  continue;
               }

               log.info("Detected stuck sync(s) for replication: {}", replicationId);
               // Retries start at 5 and are never restored. With the 30 s period, a state that
               // stays stale uses one retry per run, and the sixth stuck run times out all of its
               // requests.
               if (state.triggerSyncRetries > 0) {
                  log.debug("Attempting to re-trigger sync for replication: {}", replicationId);
                  //we'll leave the updating of the last update timestamps to the onComplete,
                  //assuming that the replication will be updated ASAP (when the sync actually
                  //starts, we'll get notified)
                  //decrement the retries
                  state.triggerSyncRetries--;
                  log.info("Re-triggering sync request for stuck replication: {}", replicationId);
                  // The submitted task waits on the state lock until this loop releases it at line
                  // 439.
                  scheduleManualInstance(state);
               } else {
                  log.warn("Timing out all outstanding sync requests for replication: {}", state.replicationInfo.id);
                  for (final SyncState.SyncRequest request : state.requests) {
                     this.completeExecution(request.jobExecution, request.threadConfigurers, replicationId,
                           new SyncTimeoutException(replicationId));
                  }

                  //all outstanding requests have been timed out
                  state.requests.clear();
               }
            }
            finally {
               state.lock.unlock();
            }
         }
      }
   }
   
   /**
    * Removes the state from the map first and locks it only afterwards, outside the monitor, so
    * the monitor is never held while blocking on a state lock.
    */
   public void cancelOutstandingSyncs(String replicationId) {
      SyncState state;
      synchronized (this) { // all threads trying to protect SyncState objects
         state = this.states.remove(replicationId);
         if (state == null) {
            return;
         }
      }
      // can not synchronize the whole block with this.
      // acquires locks must be after removing item from map to avoid potential deadlock
      // a potential but however not an issue since state has been removed
      // such scenario is: thread-1 clears the state object due to no ongoing request,
      // then it finishes except the final unlock is not done yet. Thread-2 gets the state
      // and locks on the state and waits for thread-1 to unlock the lock.
      state.lock.lock();
      try {
         for (final SyncState.SyncRequest request: state.requests) {
            log.debug("Cancelling sync request {} for replication {}", request.jobExecution.task.id, replicationId);
            // Jobs are failed directly here, without running their thread configurers.
            request.jobExecution.onFail(new SyncCancelledException(replicationId));
         }
      } finally {
         state.lock.unlock();
      }

      log.debug("Replication {} no longer has any syncs", replicationId);
   }

   public void onPruneStatesReceived(List<DestinationReplicationState> destinationReplicationStates) {
      // An empty list returns without queuing any work on the pool.
      if (destinationReplicationStates.isEmpty()) {
         log.debug("No prune states found among received destination states");
         return;
      }
      log.debug("Prune states received. Forking to process in a new thread.");
      threadPool.execute(() -> onPruneStatesReceivedImpl(destinationReplicationStates));
   }

   public void onPruneStatesReceivedImpl(List<DestinationReplicationState> destinationReplicationStates) {
      synchronized (this) { // keep the states from being removed while dispatching the updates
         for (DestinationReplicationState replicationState : destinationReplicationStates) {
            final SyncState state = this.states.get(replicationState.id);
            if (state == null) {
               //this is not an update for which we have pending sync requests
               continue;
            }

            threadPool.submit(()-> {
               try {
                  if(!state.lock.tryLock(stateUpdateTimeout, TimeUnit.MILLISECONDS)) {
                     log.warn("Discarding prune state notification for replication {}, due to replication lock acquisition timeout.", replicationState.id);
                     return;
                  }
                  try {
                     log.debug("Processing prune state for replication {}", state.replicationInfo.id);
                     state.onPruneState(replicationState);
                  } finally {
                     state.lock.unlock();
                  }
               } catch(InterruptedException e) {
                  log.warn("Ignoring prune state for replication {}. Interrupted while waiting for replication lock.", state.replicationInfo.id);
               }
            });
         }
      }
   }

   @EventListener(ContextRefreshedEvent.class)
   public void startHealthMonitor() {
      // Starts 30 s after the context refresh and then waits 30 s between the end of one run and
      // the start of the next.
      this.threadPool.scheduleWithFixedDelay(() -> {
         try {
            this.checkSyncHealth();
         } catch(Exception e) {
            log.error("Unexpected error while checking sync health", e);
         }
      }, 30 * 1000, 30 * 1000, TimeUnit.MILLISECONDS);
   }
}
