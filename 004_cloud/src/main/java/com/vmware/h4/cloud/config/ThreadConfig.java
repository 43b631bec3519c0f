/*
 * Defines the application's thread pools as Spring beans: several scheduled executors built
 * through mkScheduler, a fixed job pool, a fixed reconnect pool and a bounded event executor, each
 * wrapped in an MDC wrapping executor type. Pool sizes come from properties with defaults in the
 * annotations, except the job pool, which is fixed at 100 threads. Each pool has its own
 * AtomicLong, so thread numbering starts at 1 separately in every pool.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.cloud.session.SessionThreadConfigurer;
import com.vmware.h4.common.mdc.MDCWrappingExecutorService;
import com.vmware.h4.common.mdc.MDCWrappingScheduledExecutorService;
import com.vmware.h4.common.thread.MDCThreadConfigurer;
import com.vmware.h4.common.thread.ModifyingMDCThreadConfigurer;
import com.vmware.h4.common.thread.SpringSecurityConfigurer;
import com.vmware.h4.jobengine.ThreadConfigurer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@SuppressWarnings("unchecked")
public class ThreadConfig {

   /**
    * Configurer classes for ordinary threads; the fork list below differs only in its second
    * entry, ModifyingMDCThreadConfigurer instead of MDCThreadConfigurer.
    */
   public static final List<Class<? extends ThreadConfigurer<?>>> THREAD_CONFIGURERS = Arrays.asList(
         SpringSecurityConfigurer.class,
         MDCThreadConfigurer.class,
         SessionThreadConfigurer.class
      );

   public static final List<Class<? extends ThreadConfigurer<?>>> FORK_THREAD_CONFIGURERS = Arrays.asList(
         SpringSecurityConfigurer.class,
         ModifyingMDCThreadConfigurer.class,
         SessionThreadConfigurer.class
      );

   /**
    * Built once during construction by calling the overridable mkJobThreadPool, so a subclass
    * override runs before that subclass's own fields are initialized; jobThreadPool hands out this
    * same instance.
    */
   protected final ExecutorService jobPool = mkJobThreadPool();

   /**
    * Spring names each bean after its method, so qualifiers elsewhere such as healthCheckScheduler
    * refer to these method names.
    */
   @Bean
   public ScheduledExecutorService healthCheckScheduler(
         @Value("${health.scheduler.thread.count:13}") int threadCount) {
      return mkScheduler("health-check-", threadCount);
   }

   @Bean
   public ScheduledExecutorService taskPollScheduler(
         @Value("${task.poll.scheduler.thread.count:5}") int threadCount) {
      return mkScheduler("task-poller-", threadCount);
   }

   @Bean
   public ScheduledExecutorService c4Scheduler(
         @Value("${scheduler.thread.count:5}") int threadCount) {
      return mkScheduler("c4-scheduler-", threadCount);
   }

   @Bean
   public ExecutorService jobThreadPool() {
      return jobPool;
   }

   @Bean
   public ExecutorService offlinePeerReconnectPool(
         @Value("${offline.peer.reconnect.thread.count:4}") int threadCount) {
      // A fixed pool of threadCount threads (default 4) behind the unbounded queue of
      // newFixedThreadPool, with threads named offline-peer-1, offline-peer-2 and so on.
      final AtomicLong count = new AtomicLong(0);
      return new MDCWrappingExecutorService(
            Executors.newFixedThreadPool(threadCount, r -> new Thread(r, "offline-peer-" + count.incrementAndGet()))
         );
   }

   @Bean
   public ScheduledExecutorService backupScheduler(
         @Value("${backup.scheduler.thread.count:1}") int threadCount) {
      return mkScheduler("backup-scheduler-", threadCount);
   }

   @Bean
   public ExecutorService eventExecutor(
         @Value("${event.executor.thread.count:3}") int threadCount,
         @Value("${event.executor.queue.size:5000}") int queueSize) {
      final AtomicLong count = new AtomicLong(0);
      // Unlike the fixed pools, the queue holds at most queueSize tasks (default 5000). With 3
      // busy threads and 5000 queued tasks, the next submit is refused by the ThreadPoolExecutor's
      // default rejection policy. Core and maximum sizes are equal, so the zero keep-alive never
      // retires threads.
      return new MDCWrappingExecutorService(
         new ThreadPoolExecutor(
            threadCount,
            threadCount,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(queueSize),
            r -> new Thread(r, "event-executor-" + count.incrementAndGet())
         )
      );
   }

   @Bean
   public ScheduledExecutorService eventScheduler(
         @Value("${event.scheduler.thread.count:1}") int threadCount) {
      return mkScheduler("event-scheduler-", threadCount);
   }

   @Bean
   public ScheduledExecutorService coldMigrationScheduler(
         @Value("${cold.migration.scheduler.thread.count:2}") int threadCount) {
      return mkScheduler("cold-migration-scheduler-", threadCount);
   }

   /**
    * Shared by every scheduler bean: a scheduled pool with threadCount core threads, each named
    * poolName plus a counter, e.g. health-check-1 to health-check-13 with the default of 13.
    */
   private ScheduledExecutorService mkScheduler(final String poolName, final int threadCount) {
      final AtomicLong count = new AtomicLong(0);
      return new MDCWrappingScheduledExecutorService(
            Executors.newScheduledThreadPool(threadCount, r -> new Thread(r, poolName + count.incrementAndGet()))
         );
   }

   /**
    * The size is hard-coded at 100 rather than read from a property; the method is protected, so a
    * subclass can supply a different pool.
    */
   protected ExecutorService mkJobThreadPool() {
      final AtomicLong count = new AtomicLong(0);
      return new MDCWrappingExecutorService(
            Executors.newFixedThreadPool(100, r -> new Thread(r, "job-" + count.incrementAndGet()))
         );
   }
}
