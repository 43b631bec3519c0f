/*
 * Tracks Data Mover tasks on behalf of job executions. The constructor builds a TaskMonitor around
 * a refresher that pulls the Data Mover task list. Once the Spring context is refreshed, init runs
 * the monitor's work loop every pollInterval milliseconds. registerTask attaches a
 * ReplicationListener to a remote task id. Each refresh converts the matching Data Mover tasks
 * into C4ApiTask objects for the monitor to act on.
 */
package com.vmware.h4.cloud.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.client.CloudApiTaskToTaskConverter;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4dm.client.H4dmClient;
import com.vmware.h4dm.client.Task;
import com.vmware.h4dm.client.TaskState;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.task.rest.client.TaskMonitor;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;
import com.vmware.task.rest.model.ApiWorkflowInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Monitors remote tasks.
 */
@Component
public class H4dmTaskMonitorService {

   private static final Logger log = LoggerFactory.getLogger(H4dmTaskMonitorService.class);

   protected final ScheduledExecutorService scheduler;

   /**
    * Idle timeout in milliseconds handed to TaskMonitor; defaults to 60000.
    */
   protected final long taskTimeout;
   /**
    * Delay in milliseconds between monitor passes; defaults to 500.
    */
   protected final long pollInterval;

   protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;

   protected final H4dmConnector h4dmConnector;

   protected final ApiTaskToTaskConverter converter;

   protected final JobEngine jobEngine;

   protected final TaskMonitor taskMonitor;

   protected final ObjectMapper mapper;

   /**
    * taskQueuedTimeout, 900000 ms by default, goes only to TaskMonitor and is not kept in a field.
    */
   public H4dmTaskMonitorService(
         @Value("${h4dm.task.idle.timeout:60000}") long taskTimeout,
         @Value("${task.queued.timeout:900000}") long taskQueuedTimeout,
         @Value("${h4dm.task.poll.interval:500}") long pollInterval,
         @Qualifier("taskPollScheduler") ScheduledExecutorService scheduler,
         H4dmConnector h4dmConnector,
         JobEngine jobEngine,
         ObjectMapper mapper) {
      this.taskTimeout = taskTimeout;
      this.pollInterval = pollInterval;
      this.configurerClasses = ThreadConfig.THREAD_CONFIGURERS;
      this.scheduler = scheduler;
      converter = new CloudApiTaskToTaskConverter();
      this.h4dmConnector = h4dmConnector;
      this.jobEngine = jobEngine;
      this.mapper = mapper;

      // Built last, so the converter and the connector that refresher() uses are already assigned.
      taskMonitor = new TaskMonitor(refresher(), configurerClasses, converter, taskTimeout, taskQueuedTimeout, mapper);
   }

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // Runs immediately, then pollInterval ms after each pass finishes, so a slow refresh delays
      // the next pass rather than overlapping it.
      scheduler.scheduleWithFixedDelay(taskMonitor::work, 0, pollInterval, TimeUnit.MILLISECONDS);
   }

   /**
    * Registers a new replication task for monitoring.
    *
    * @param execution associated job execution
    * @param remoteTaskId task id
    * @param nextStep listener for normal replication progress
    * @param onError listener for replication errors
    * @param <R> result type of the job execution
    */
   public <R, RT> void registerTask(JobExecution<R> execution,
                                 UUID remoteTaskId,
                                 ReplicationListener.NextStep<R, RT> nextStep,
                                 ReplicationListener.OnError onError,
                                 int progressTo) {
      // The listener receives the execution's current progress as the start of its range and
      // progressTo as the end.
      taskMonitor.register(remoteTaskId, new ReplicationListener(execution, jobEngine, nextStep, onError, execution.getProgress(), progressTo));
      log.info("Monitoring h4dm task {}", remoteTaskId);
   }

   private TaskMonitor.TaskRefresher refresher() {
      return taskIds -> {
         // A client is acquired for each refresh and closed afterwards. If cold migration is not
         // configured, acquire throws and so does this refresh.
         try(H4dmClient client = h4dmConnector.acquire()) {
            // The full task list is fetched with a null argument and then narrowed locally to the
            // registered ids.
            final List<Task> dmTasks = client.tasks_list(null);
            if (CollectionUtil.isNullOrEmpty(dmTasks)) {
               // A null or empty list yields an empty immutable list, never null.
               return List.of();
            } else {
               // Missing progress and missing timestamps become -1. A null or Unknown state
               // becomes null, and any other state is matched by upper-casing its name, so valueOf
               // throws IllegalArgumentException when no jobengine state has that name. Error
               // code, message and arguments are copied into an ApiError. The workflow is always
               // ApiWorkflowInfo.UNKNOWN.
               return dmTasks.stream()
                     .filter(t -> taskIds.contains(t.id))
                     .map(t ->
                           new C4ApiTask(
                                 t.id,
                                 t.user,
                                 ApiWorkflowInfo.UNKNOWN,
                                 t.progress == null ? -1 : t.progress.intValue(),
                                 t.state == null || t.state == TaskState.Unknown ? null : com.vmware.h4.jobengine.Task.State.valueOf(t.state.name().toUpperCase()),
                                 t.lastUpdated == null ? -1 : t.lastUpdated,
                                 t.startTime == null ? -1 : t.startTime,
                                 t.endTime == null ? -1 : t.endTime,
                                 null,
                                 t.error == null ? null : new ApiError(
                                       t.error.code,
                                       t.error.msg,
                                       t.error.args.toArray(new String[0]),
                                       null),
                                 List.of(),
                                 null
                           )
                     )
                     .collect(Collectors.toList());
            }
         }
      };
   }
}
