/*
 * Declares the replicator's job engine together with the two beans that job handling uses
 * alongside it: a converter from tasks to API tasks and a lock manager. The engine runs jobs on
 * the "jobThreadPool" executor over the injected task repository, with a per-user thread limit.
 * The lock manager runs on the "taskMonitorPollScheduler" executor.
 */
package com.vmware.h4.replicator.config;

import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.error.TaskToApiTaskConverterImpl;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.TaskRepository;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The replicator's job engine on its task repository (ReplicatorTaskRepo), the task converter of its
 * API and the lock manager of its jobs.
 */
@Configuration
public class JobEngineConfig {

   /**
    * threadsPerUser defaults to 10. The default truncate list "health" becomes ["health"], and
    * "health,,x" becomes ["health", "x"]. The engine gets the same ThreadConfig.THREAD_CONFIGURERS
    * that MonitoringConfig passes to its VIM monitors.
    */
   @Bean
   public JobEngine jobEngine(
         @Value("${jobengine.threads.per.user:10}") final int threadsPerUser,
         @Qualifier("jobThreadPool") final ExecutorService jobThreadPool,
         final TaskRepository<?> taskRepo,
         @Value("${jobengine.log.truncate:health}") String truncateList) {
      // Comma-separated; blank entries are dropped but others are not trimmed.
      return new JobEngine(taskRepo, threadsPerUser, jobThreadPool, Arrays.stream(truncateList.split(","))
            .filter(e -> !e.isBlank())
            .collect(Collectors.toList()), Collections.emptyList(), ThreadConfig.THREAD_CONFIGURERS);
   }

   @Bean
   public TaskToApiTaskConverter taskToApiTaskConverter(final ApiErrorProvider provider) {
      // Errors on converted tasks are described through the shared ApiErrorProvider bean.
      return new TaskToApiTaskConverterImpl(provider);
   }

   @Bean
   public LockManager lockManager(@Qualifier("taskMonitorPollScheduler") ScheduledExecutorService executor) {
      // Shares its scheduler with every other bean that injects "taskMonitorPollScheduler".
      return new LockManager(executor);
   }
}
