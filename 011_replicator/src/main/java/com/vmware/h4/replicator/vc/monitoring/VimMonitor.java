/*
 * Polls vCenter for registered entities and passes updates and disappearances to a handler for
 * each entity. register records a key with its handler and thread configurers and starts one
 * fixed-delay task per connection. Each run asks the refresher for that connection's entities and
 * feeds every returned info through processUpdate. Requested keys absent from the result go to
 * dealWithMissingEntity. All bookkeeping lives in MonitorState, whose synchronized methods share
 * their lock with the synchronized blocks here, so compound reads are atomic while handler calls
 * run outside the lock.
 */
package com.vmware.h4.replicator.vc.monitoring;

import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo.EntityKey;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VimMonitor<ENTITY_INFO extends EntityInfo, HANDLER> {
   private static final Logger log = LoggerFactory.getLogger(VimMonitor.class);
   /**
    * Also used as the lock for compound steps, which is the same lock its own synchronized methods
    * take.
    */
   protected final MonitorState<ENTITY_INFO, HANDLER> monitorState = new MonitorState<>();
   /**
    * A fresh configurer is created from each class for every registered entity and applied around
    * that entity's handler calls.
    */
   protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;

   public VimMonitor(List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
      this.configurerClasses = configurerClasses;
   }

   protected abstract ENTITY_INFO processUpdate(ENTITY_INFO newInfo, ENTITY_INFO oldInfo, HANDLER handler, List<ThreadConfigurer<?>> threadConfigurers);

   protected abstract void dealWithMissingEntity(EntityKey key, HANDLER handler, List<ThreadConfigurer<?>> threadConfigurers);

   protected abstract VimEntityRefresher<ENTITY_INFO> getRefresher();

   protected abstract ScheduledExecutorService getScheduledExecutor();

   /**
    * Adding the entity and checking the schedule happen under one lock, so two registrations for a
    * new connection cannot both start a task. Registering an existing key again replaces its
    * handler and clears its last seen info.
    */
   public void register(EntityKey key, HANDLER handler) {
      List<ThreadConfigurer<?>> threadConfigurers = this.configurerClasses.stream().map((cls) -> {
         return ThreadConfigurer.initialize(cls);
      }).collect(Collectors.toList());
      synchronized(this.monitorState) {
         this.monitorState.addEntity(key, handler, threadConfigurers);
         this.scheduleIfNotYetScheduled(key.conSettings);
      }

   }

   /**
    * Passes false to cancel, so a poll already running finishes instead of being interrupted. A
    * future is only returned, and so cancelled, when this was the connection's last key.
    */
   public void forget(EntityKey key) {
      Optional<ScheduledFuture<?>> optFuture = this.monitorState.removeEntity(key);
      if (optFuture.isPresent()) {
         optFuture.get().cancel(false);
      }

   }

   /**
    * A cancelled future counts as not scheduled, so a connection whose task was stopped gets a new
    * one. The task starts at once and then runs one second after each previous run ends.
    */
   protected void scheduleIfNotYetScheduled(VlsiSettings vcConSettings) {
      ScheduledFuture<?> scheduledFuture = this.monitorState.getFuture(vcConSettings);
      if (scheduledFuture == null || scheduledFuture.isCancelled()) {
         scheduledFuture = this.getScheduledExecutor().scheduleWithFixedDelay(() -> {
            this.retrieveAndProcess(vcConSettings);
         }, 0L, 1L, TimeUnit.SECONDS);
         this.monitorState.addFuture(vcConSettings, scheduledFuture);
      }

   }

   /**
    * Works on a snapshot of keys, so an entity registered meanwhile is picked up on the next run.
    * Missing entities are found by EntityKey equality: requesting A, B and C and getting infos for
    * A and C leaves B as missing.
    */
   protected void retrieveAndProcess(VlsiSettings vcConSettings) {
      try {
         List<EntityKey> requestedEntities = this.monitorState.getAllEntities(vcConSettings);
         List<ENTITY_INFO> entityInfos = this.getRefresher().refresh(vcConSettings, requestedEntities.stream().map((e) -> {
            return e.moref;
         }).collect(Collectors.toList()));
         entityInfos.stream().forEach((entityInfo) -> {
            this.processInfo(entityInfo);
         });
         List<EntityKey> foundEntityInfos = entityInfos.stream().map((ti) -> {
            return ti.getKey();
         }).collect(Collectors.toList());
         List<EntityKey> missingEntities = new ArrayList<>(requestedEntities);
         missingEntities.removeAll(foundEntityInfos);
         this.dealWithMissingEntities(missingEntities);
      } catch (Exception e) {
         log.error("Unexpected exception was thrown during monitor processing.", e);
      }

   }

   protected void dealWithMissingEntities(List<EntityKey> missingEntities) {
      for (EntityKey missingEntity : missingEntities) {
         HANDLER handler = null;
         List<ThreadConfigurer<?>> configurers = null;
         synchronized(this.monitorState) {
            handler = this.monitorState.getHandler(missingEntity);
            configurers = this.monitorState.getThreadConfigurers(missingEntity);
         }

         // A key forgotten between the poll and this step has no handler and is skipped.
         if (handler == null) {
            continue;
         }

         this.dealWithMissingEntity(missingEntity, handler, configurers);
      }
   }

   /**
    * Reads the handler, the previous info and the configurers together under the lock, then calls
    * processUpdate outside it so a slow handler does not block register or forget. A non-null
    * result becomes the old info for the next run, while null keeps the previous one.
    */
   protected void processInfo(ENTITY_INFO info) {
      HANDLER handler;
      ENTITY_INFO oldInfo;
      List<ThreadConfigurer<?>> threadConfigurers;
      synchronized(this.monitorState) {
         handler = this.monitorState.getHandler(info.getKey());
         if (handler == null) {
            return;
         }

         oldInfo = this.monitorState.getEntityInfo(info.getKey());
         threadConfigurers = this.monitorState.getThreadConfigurers(info.getKey());
      }

      ENTITY_INFO result = this.processUpdate(info, oldInfo, handler, threadConfigurers);
      if (result != null) {
         // setEntityInfo ignores keys that are no longer registered, so a result for an entity
         // forgotten during processUpdate is discarded.
         this.monitorState.setEntityInfo(result.getKey(), result);
      }

   }

   /**
    * Applies each configurer before running the operation and clears all of them afterwards, even
    * if configure or the operation threw. A failing clear is logged so the rest are still cleared,
    * and a null list runs the operation with no thread setup.
    */
   protected void notifyHandler(final Consumer<HANDLER> handlerOperation, final HANDLER handler, List<ThreadConfigurer<?>> threadConfigurers) {
      List<ThreadConfigurer<?>> configurers = new ArrayList<>();
      if (threadConfigurers != null) {
         configurers.addAll(threadConfigurers);
      }

      try {
         for (ThreadConfigurer<?> configurer : configurers) {
            configurer.configure();
         }

         handlerOperation.accept(handler);
      } finally {
         for (ThreadConfigurer<?> configurer : configurers) {
            try {
               configurer.clear();
            } catch (Exception e) {
               log.error("Error while trying to clear thread configuration", e);
            }
         }

      }

   }

   /**
    * Holds four maps: an entry per key, keys per connection, a polling future per connection and
    * configurers per key. Adding and removing keep them in step.
    */
   private static class MonitorState<EI, H> {
      private final Map<EntityKey, MonitoredEntityEntry<EI, H>> refToMonitoredEntry;
      private final Map<VlsiSettings, Set<EntityKey>> conToEntityList;
      private Map<VlsiSettings, ScheduledFuture<?>> scheduledFutures;
      private Map<EntityKey, List<ThreadConfigurer<?>>> threadConfigurers;

      private MonitorState() {
         this.refToMonitoredEntry = new HashMap<>();
         this.conToEntityList = new HashMap<>();
         this.scheduledFutures = new HashMap<>();
         this.threadConfigurers = new HashMap<>();
      }

      public synchronized void addEntity(EntityKey key, H handler, List<ThreadConfigurer<?>> threadConfigurers) {
         // Starts with no latest info, so the first processUpdate for this key receives a null old
         // info.
         this.refToMonitoredEntry.put(key, MonitoredEntityEntry.create(key.conSettings, handler, null));
         this.conToEntityList.putIfAbsent(key.conSettings, new HashSet<>());
         this.conToEntityList.get(key.conSettings).add(key);
         this.threadConfigurers.put(key, threadConfigurers);
      }

      public synchronized Optional<ScheduledFuture<?>> removeEntity(EntityKey key) {
         if (!this.refToMonitoredEntry.containsKey(key)) {
            return Optional.empty();
         } else {
            MonitoredEntityEntry<EI, H> monitoredEntry = this.refToMonitoredEntry.remove(key);
            this.threadConfigurers.remove(key);
            this.conToEntityList.get(monitoredEntry.conSettings).remove(key);
            ScheduledFuture<?> futureToStop = null;
            // The last entity of a connection is gone, so its polling task can be stopped
            if (this.conToEntityList.get(monitoredEntry.conSettings).isEmpty()) {
               this.conToEntityList.remove(monitoredEntry.conSettings);
               futureToStop = this.scheduledFutures.remove(monitoredEntry.conSettings);
            }

            return Optional.ofNullable(futureToStop);
         }
      }

      public synchronized EI getEntityInfo(EntityKey key) {
         return this.getEntryDetail(key, (entry) -> {
            return entry.latestInfo;
         });
      }

      /**
       * Not synchronized itself, but it goes through the synchronized getEntryDetail, so the read
       * still holds the lock.
       */
      public H getHandler(EntityKey key) {
         return this.getEntryDetail(key, (entry) -> {
            return entry.updateHandler;
         });
      }

      public synchronized void setEntityInfo(EntityKey key, EI info) {
         MonitoredEntityEntry<EI, H> monitoredEntry = this.refToMonitoredEntry.get(key);
         if (monitoredEntry != null) {
            this.refToMonitoredEntry.put(key, monitoredEntry.withNewInfo(info));
         }

      }

      /**
       * Returns null for an unknown key instead of throwing; callers use this to detect forgotten
       * entities.
       */
      private synchronized <DETAIL> DETAIL getEntryDetail(EntityKey key, Function<MonitoredEntityEntry<EI, H>, DETAIL> extractor) {
         MonitoredEntityEntry<EI, H> entityEntry = this.refToMonitoredEntry.get(key);
         return entityEntry != null ? extractor.apply(entityEntry) : null;
      }

      public synchronized List<EntityKey> getAllEntities(VlsiSettings vcConSettings) {
         Set<EntityKey> entitiesForVc = this.conToEntityList.get(vcConSettings);
         // Returns a copy, so callers can iterate over it while other threads register or forget
         // keys.
         return entitiesForVc != null && !entitiesForVc.isEmpty() ? new ArrayList<>(entitiesForVc) : Collections.emptyList();
      }

      public synchronized void addFuture(VlsiSettings conSettings, ScheduledFuture<?> future) {
         this.scheduledFutures.put(conSettings, future);
      }

      public synchronized ScheduledFuture<?> getFuture(VlsiSettings conSettings) {
         return this.scheduledFutures.get(conSettings);
      }

      public synchronized List<ThreadConfigurer<?>> getThreadConfigurers(EntityKey key) {
         return this.threadConfigurers.get(key);
      }

      /**
       * Immutable; a new info replaces the whole entry through withNewInfo, keeping the connection
       * and handler.
       */
      private static class MonitoredEntityEntry<EI, H> {
         public final VlsiSettings conSettings;
         public final H updateHandler;
         public final EI latestInfo;

         public MonitoredEntityEntry(VlsiSettings conSettings, H updateHandler, EI latestInfo) {
            this.conSettings = conSettings;
            this.updateHandler = updateHandler;
            this.latestInfo = latestInfo;
         }

         static <EI, H> MonitoredEntityEntry<EI, H> create(VlsiSettings conSettings, H updateHandler, EI latestInfo) {
            return new MonitoredEntityEntry<>(conSettings, updateHandler, latestInfo);
         }

         public MonitoredEntityEntry<EI, H> withNewInfo(EI latestInfo) {
            return create(this.conSettings, this.updateHandler, latestInfo);
         }
      }
   }
}
