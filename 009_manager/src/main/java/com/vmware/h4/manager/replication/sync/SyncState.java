package com.vmware.h4.manager.replication.sync;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not thread-safe on its own. Callers must hold "lock" while reading or changing requests,
 * currentSync, generation and the timestamps.
 */
public class SyncState {
   private final static Logger log = LoggerFactory.getLogger(SyncState.class);
   public static final int DEFAULT_SYNC_TRIGGER_TIMES = 5;

   /**
    * "generation" is the state's generation at the time the request was added; it decides which
    * instance can satisfy the request.
    */
   public static class SyncRequest {
      public final long generation;
      public final JobExecution<ReplicationInfo> jobExecution;
      public final List<ThreadConfigurer<?>> threadConfigurers;

      public SyncRequest(final long generation, final JobExecution<ReplicationInfo> jobExecution,
                         final List<ThreadConfigurer<?>> threadConfigurers) {
         this.generation = generation;
         this.jobExecution = jobExecution;
         this.threadConfigurers = threadConfigurers;
      }
   }

   public static class CurrentSync {
      public final long generation;
      /**
       * A null instanceId means this sync can never satisfy requests through the key match in
       * onNewInstance.
       */
      public final String instanceId;  // instanceId can be null if we found a current source sync

      public CurrentSync(final long generation, final String instanceId) {
         this.generation = generation;
         this.instanceId = instanceId;
      }
   }

   public final Lock lock = new ReentrantLock();

   protected final List<SyncRequest> requests = new ArrayList<>();

   protected CurrentSync currentSync = null;

   /**
    * Incremented when a manual instance is newly triggered and on every new instance.
    */
   protected long generation = 0;

   /**
    * In epoch milliseconds. It is set at construction, so a new state gets a full 60 s before the
    * health check treats it as stuck.
    */
   protected long lastGoodState;

   /**
    * Starting at -1 accepts a first update with any version of 0 or more.
    */
   protected long lastSourceUpdateVersion = -1;

   protected long lastPruneUpdateVersion = -1;

   // If this triggerSyncRetries reaches 0, we will give up and complete all
   // outstanding sync with a failure.
   protected int triggerSyncRetries = DEFAULT_SYNC_TRIGGER_TIMES;

   protected final ReplicationInfo replicationInfo;
   protected final ReplicatorInfo sourceReplicator;
   protected final String user;

   public SyncState(final ReplicationInfo replicationInfo, final ReplicatorInfo sourceReplicator, final String user) {
      this.replicationInfo = replicationInfo;
      this.sourceReplicator = sourceReplicator;
      this.user = user;
      this.lastGoodState = System.currentTimeMillis();
   }

   public void addSyncRequest(final JobExecution<ReplicationInfo> jobExecution,
                              final List<ThreadConfigurer<?>> threadConfigurers) {
      requests.add(new SyncRequest(generation, jobExecution, threadConfigurers));
   }

   public void triggeredNewSync(final String instanceKey) {
      // The sync gets the generation from before the increment, so it covers every request
      // registered so far.
      this.currentSync = new CurrentSync(this.generation, instanceKey);
      this.lastGoodState = System.currentTimeMillis();
      this.generation++;
   }

   public void foundOngoingSync(final String instanceKey) {
      // Generation is left unchanged, so requests made before this sync are not marked as covered
      // by it.
      this.currentSync = new CurrentSync(this.generation, null);
      this.lastGoodState = System.currentTimeMillis();
      // When we find an ongoing replicator sync in progress, we don't increment
      // this.generation. Because we know that the generation corresponding to
      // this ongoing sync is the current generation.
   }

   /**
    * @return requests that complete with this new instance.
    */
   public List<SyncRequest> onNewInstance(final ReplicationInstance latestInstance) {
      // For example, a request added at generation 1 after a trigger (currentSync 0, generation 1)
      // sees generation 2 here. Since 1 + 1 < 2 is false and 0 >= 1 is false, the request stays
      // outstanding and a new instance is requested.
      ++this.generation;
      this.lastGoodState = System.currentTimeMillis();

      List<SyncRequest> result = new ArrayList<>();

      // A request is considered complete when its generation is more than one
      // behind the current generation, or when the new instance is the one started
      // for the current sync and that sync covers the request's generation.
      final Iterator<SyncRequest> it = requests.iterator();

      while(it.hasNext()) {
         final SyncRequest syncRequest = it.next();
         if (syncRequest.generation + 1 < generation ||
               (this.currentSync != null
               && this.currentSync.instanceId != null)
               && this.currentSync.instanceId.equals(latestInstance.key)
               && this.currentSync.generation >= syncRequest.generation) {
            //TODO: see if syncRequest has any threadConfigurers to clean up
            result.add(syncRequest);
            it.remove();
         }
      }

      // Cleared after every instance, so the next request or the follow-up call in SyncManager
      // triggers a new manual instance.
      this.currentSync = null;
      return result;
   }

   public boolean hasOutstandingRequests() {
      return !this.requests.isEmpty();
   }

   public void onSourceState(SourceReplicationState replicationState) {
      // An equal version is also dropped, so a repeated update is applied only once.
      if (this.lastSourceUpdateVersion >= replicationState.updateVersion) {
         log.warn("Discarding out of order source state for replication: {}, updateVersion: {}, previousUpdateVersion: {}",
               this.replicationInfo.id,
               replicationState.updateVersion,
               this.lastSourceUpdateVersion);
         return;
      }

      this.lastSourceUpdateVersion = replicationState.updateVersion;

      switch (replicationState.state) {
         case active:
         case syncing:
            // an active or syncing replication counts as a good state,
            // so that in-progress syncs are not timed out or re-triggered
            this.lastGoodState = System.currentTimeMillis();
            break;
            //TODO: what do we do if paused or previously in failed state?
         default:
            break;
      }

      // Reported progress never decreases. For example, with current 50 and source 40: 36 < 50, so
      // 90 + 4 = 94. With current 95 and source 40: 94 < 95, so it stays at 95.
      for (final SyncRequest request: this.requests) {
         final int currentProgress = request.jobExecution.getProgress();
         // With no progress from the source, the current value is reported again unchanged.
         if (replicationState.progress == null) {
            request.jobExecution.onProgress(currentProgress);
            continue;
         }

         // Our desire here is that on every iteration, the progress should
         // always increment.

         //include 90% of the original progress value
         int newProgress = (int) Math.round(0.9 * replicationState.progress.progress);

         if (newProgress < currentProgress) {
            // The previous 90% value is below our current progress, let's fall
            // back on the second 10% that we have at our disposal.
            newProgress = (int) Math.round(90 + 0.1 * replicationState.progress.progress);
         }

         // if we could not adjust the progress to something higher than the
         // old one, consider it as no progress change at all.
         request.jobExecution.onProgress((newProgress >= currentProgress) ? newProgress : currentProgress);
      }
   }

   public void onPruneState(DestinationReplicationState pruneState) {
      if (this.lastPruneUpdateVersion >= pruneState.updateVersion) {
         log.warn("Discarding out of order source state for replication: {}, updateVersion: {}, previousUpdateVersion: {}",
               this.replicationInfo.id,
               pruneState.updateVersion,
               this.lastPruneUpdateVersion);
         return;
      }

      this.lastPruneUpdateVersion = pruneState.updateVersion;
      // A newer prune update also counts as a good state for the health check.
      this.lastGoodState = System.currentTimeMillis();
   }
}
