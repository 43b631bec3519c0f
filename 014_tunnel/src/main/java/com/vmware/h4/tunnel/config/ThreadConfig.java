/*
 * Provides the shared thread pools: a scheduled pool sized by scheduler.thread.count and a fixed
 * 100-thread pool for jobs. Each is wrapped in an MDC-wrapping executor and gives its threads
 * numbered names from its own counter.
 */
package com.vmware.h4.tunnel.config;

import com.vmware.h4.common.mdc.MDCWrappingExecutorService;
import com.vmware.h4.common.mdc.MDCWrappingScheduledExecutorService;
import com.vmware.h4.common.thread.MDCThreadConfigurer;
import com.vmware.h4.common.thread.SpringSecurityConfigurer;
import com.vmware.h4.jobengine.ThreadConfigurer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ThreadConfig {

   /**
    * The order is fixed, with SpringSecurityConfigurer first and MDCThreadConfigurer second;
    * Arrays.asList keeps the list at exactly these two entries.
    */
   public static final List<Class<? extends ThreadConfigurer<?>>> THREAD_CONFIGURERS =
      Arrays.asList(
         SpringSecurityConfigurer.class,
         MDCThreadConfigurer.class);

   @Bean
   public ScheduledExecutorService scheduler(@Value("${scheduler.thread.count:5}") int threadCount) {
      return mkScheduler("scheduler-", threadCount);
   }

   @Bean
   public ExecutorService jobThreadPool() {
      // incrementAndGet runs before the name is built, so threads are named job-1, job-2 and so
      // on; the counter is local to this pool.
      final AtomicLong counter = new AtomicLong(0);
      return new MDCWrappingExecutorService(
         Executors.newFixedThreadPool(100, r -> new Thread(r, "job-" + counter.incrementAndGet())));
   }

   private ScheduledExecutorService mkScheduler(String label, int corePoolSize) {
      // Threads are named from the label plus a per-pool counter, so the scheduler's first thread
      // is scheduler-1; the default count of 5 sets the core pool size.
      final AtomicLong counter = new AtomicLong(0);
      return new MDCWrappingScheduledExecutorService(
               Executors.newScheduledThreadPool(corePoolSize, r -> new Thread(r, label + counter.incrementAndGet())));
   }

}
