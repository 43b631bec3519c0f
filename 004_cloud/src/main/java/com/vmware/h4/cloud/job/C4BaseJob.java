/*
 * Base for job steps that hand work to a remote task and resume later. Each nextStep or peerStep
 * variant registers a listener for a remote task with a monitor, then throws SuspendExecution so
 * the current step stops. The job engine later resumes the execution with the supplied
 * continuation. Progress from the remote task is mapped into a range that runs from the
 * execution's current progress to progressTo. fork passes child jobs, a progress range and a
 * continuation over the list of child results to a ChildJobManager, and runAfter reschedules a
 * step on the shared c4Scheduler.
 */
package com.vmware.h4.cloud.job;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.ManagerTaskMonitorService;
import com.vmware.h4.cloud.service.PeerTaskMonitorProvider;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.ChildJobManager;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.task.rest.client.TaskMonitor;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.util.VcdTaskMonitor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public class C4BaseJob {

   private static final Logger log = LoggerFactory.getLogger(C4BaseJob.class);

   @Autowired
   protected JobEngine jobEngine;

   @Autowired
   protected VcdTaskMonitor vcdTaskMonitor;

   @Autowired
   protected VcloudConnector vcloudConnector;

   @Autowired
   protected JsonVcloudConnector jsonVcloudConnector;

   @Autowired
   protected ManagerTaskMonitorService managerTaskMonitorService;

   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected LockManager lockManager;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected JobFactory jobFactory;

   /**
    * Defaults to 1200000 when the property default.lock.timeout is not configured.
    */
   @Value("${default.lock.timeout:1200000}")
   protected long defaultLockTimeout;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   @Autowired
   protected PeerConnector peerConnector;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   /**
    * The qualifier selects the c4Scheduler executor, which runAfter uses for delayed resumes.
    */
   @Autowired
   @Qualifier("c4Scheduler")
   protected ScheduledExecutorService c4Scheduler;

   @Autowired
   protected ObjectMapper mapper;

   @Autowired
   protected PeerTaskMonitorProvider peerTaskMonitorProvider;

   /**
    * Returns an logical (human-readable) identifier of the current owner executing this job.
    */
   protected String currentOwner() {
      return securityHolder.getPrincipal();
   }

   /**
    * Variant with a default error handler: on failure it logs the task's debug info and details,
    * then fails the execution with a RuntimeException carrying both plus the task id; like the
    * overload it delegates to, it never returns normally.
    */
   protected <R> R nextStep(JobExecution<R> execution, String taskId, NextStep<R> nextStep, int progressTo) {
      return nextStep(execution, taskId, progressTo, nextStep, (debugInfo, details, task, e) -> {
         log.error("vCD task {} failed. Debug info: {}, details: {}", task, debugInfo, details);
         execution.onFail(new RuntimeException("debugInfo:" + debugInfo + "\ndetails:" + details + "\ntaskId:" + task));
      });
   }

   /**
    * Registers a NextStepTaskListener for taskId, capturing the execution's current progress as
    * the start of the range, then throws SuspendExecution so the caller's step ends here; the
    * return type R only lets callers write return nextStep(...). Registration happens before the
    * throw because nothing else resumes the execution.
    */
   protected <R> R nextStep(
         JobExecution<R> execution, String taskId, int progressTo, NextStep<R> nextStep, OnError onError) {
      vcdTaskMonitor.registerTask(
            taskId,
            new NextStepTaskListener<R>(execution, jobEngine, nextStep, onError,
                  execution.getProgress(), progressTo, exceptionConverter, ThreadConfig.THREAD_CONFIGURERS));
      log.debug("Suspending execution for task {}, waiting for remote task {} to complete", execution.task.id, taskId);
      throw new SuspendExecution();
   }

   /**
    * Same suspend pattern for an ApiTask tracked by managerTaskMonitorService, which receives the
    * execution, the task, both callbacks and progressTo.
    */
   protected <R, RT> R nextStep(JobExecution<R> execution, ApiTask<RT> remoteTask, int progressTo, ReplicationListener.NextStep<R, RT> nextStep, ReplicationListener.OnError onError) {
      managerTaskMonitorService.registerTask(execution, remoteTask, nextStep, onError, progressTo);
      log.debug("Suspending execution for task {}, waiting for remote task {} to complete", execution.task.id, remoteTask.id);
      throw new SuspendExecution();
   }


   /**
    * Errors are forwarded unchanged to execution.onFail.
    */
   protected <R, RT> R nextStep(JobExecution<R> execution, ApiTask<RT> remoteTask, int progressTo, ReplicationListener.NextStep<R, RT> nextStep) {
      return nextStep(execution, remoteTask, progressTo, nextStep, error -> execution.onFail(error));
   }

   protected TaskMonitor taskMonitor(PeerClient peer) {
      return peerTaskMonitorProvider.taskMonitor(peer);
   }

   /**
    * Each call of the returned refresher opens a new SystemSession and PeerClient and closes both
    * through try-with-resources once the poll returns or throws.
    */
   protected TaskMonitor.TaskRefresher refresher(final String peer) {
      return taskIds -> {
         // Poll the peer's tasks under a system session
         try (SystemSession systemSession = new SystemSession(); PeerClient c = peerConnector.acquire(peer)) {
            return c.task.poll(taskIds, null, Optional.of(peer));
         }
      };
   }

   protected <R, RT> R peerStep(JobExecution<R> execution, String peer, C4ApiTask<RT> remoteTask, int progressTo, ReplicationListener.NextStep<R, RT> nextStep) {
      return peerStep(execution, peer, remoteTask, progressTo, nextStep, e -> execution.onFail(e));
   }

   /**
    * The acquired PeerClient is closed by try-with-resources as the SuspendExecution thrown after
    * registration propagates out of this method.
    */
   protected <R, RT> R peerStep(JobExecution<R> execution, String peer, C4ApiTask<RT> remoteTask, int progressTo, ReplicationListener.NextStep<R, RT> nextStep, ReplicationListener.OnError onError) {
      try (PeerClient peerClient = peerConnector.acquire(peer)) {
         return peerStep(execution, peerClient, remoteTask, progressTo, nextStep, onError);
      }
   }

   /**
    * Registers a ReplicationListener with the peer's task monitor, using the execution's current
    * progress and progressTo as the range, then suspends the step.
    */
   protected <R, RT> R peerStep(JobExecution<R> execution, PeerClient peer, C4ApiTask<RT> remoteTask, int progressTo, ReplicationListener.NextStep<R, RT> nextStep, ReplicationListener.OnError onError) {
      taskMonitor(peer).register(remoteTask.id, new ReplicationListener<R, RT>(execution, jobEngine, nextStep, onError, execution.getProgress(), progressTo));
      log.debug("Suspending execution for task {}, waiting for remote peer task {} to complete", execution.task.id, remoteTask.id);
      throw new SuspendExecution();
   }

   /**
    * Bridges vcdTaskMonitor callbacks back into a suspended job; every callback runs inside
    * withThreadConfigurers, so thread-bound configuration is set up on the callback thread and
    * cleared afterwards.
    */
   protected static class NextStepTaskListener<R> implements VcdTaskMonitor.VcdTaskListener {

      private JobExecution<R> execution;
      private JobEngine jobEngine;
      private NextStep<R> nextStep;
      private final OnError onError;
      private final int progressFrom;
      private final int progressTo;
      private final ExceptionConversionService exceptionConverter;
      private final List<ThreadConfigurer<?>> threadConfigurers;

      public NextStepTaskListener(JobExecution<R> execution,
                                  JobEngine jobEngine, NextStep<R> nextStep,
                                  OnError onError,
                                  int progressFrom, int progressTo,
                                  ExceptionConversionService exceptionConverter,
                                  List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
         this.execution = execution;
         this.jobEngine = jobEngine;
         this.nextStep = nextStep;
         this.onError = onError;
         this.progressFrom = progressFrom;
         this.progressTo = progressTo;
         this.exceptionConverter = exceptionConverter;
         // Configurer instances are created once here and reused for every callback of this
         // listener.
         this.threadConfigurers = ThreadConfigurer.initializeAll(configurerClasses);
      }

      @Override
      public void onSuccess(String object, String taskId) {
         // Resumes the execution through the job engine with a continuation that receives the
         // task's result object and id.
         withThreadConfigurers(() -> jobEngine.resume(execution, r -> nextStep.nextStep(object, taskId)));
      }

      @Override
      public void onProgress(int progress, String taskId) {
         withThreadConfigurers(() -> {
            // Maps the task's percentage into the range from progressFrom to progressTo with
            // integer arithmetic, multiplying before dividing; from 20 to 60 at progress 50 gives
            // 20 + 40 * 50 / 100 = 40.
            int newProgress = progressFrom + (progressTo - progressFrom) * progress / 100;
            execution.onProgress(newProgress);
         });
      }

      @Override
      public void onFail(String debugInformation, String details, String taskId, VcloudException e) {
         withThreadConfigurers(() -> {
            // A null onError falls back to failing the execution with the exception converted by
            // exceptionConverter.
            if (onError != null) {
               onError.notify(debugInformation, details, taskId, e);
            } else {
               execution.onFail(exceptionConverter.convert(e));
            }
         });
      }

      @Override
      public void touch(String taskId) {
         withThreadConfigurers(() -> execution.touch());
      }

      /**
       * The clears run in the finally block even when configure or the action throws. Each clear
       * is guarded separately, so one failing configurer does not stop the rest from being
       * cleared, while exceptions from configure or r still propagate.
       */
      private void withThreadConfigurers(Runnable r) {
         try {
            for (ThreadConfigurer<?> c : threadConfigurers) c.configure();
            r.run();
         } finally {
            for (ThreadConfigurer<?> c : threadConfigurers) {
               try {
                  c.clear();
               } catch (Exception e) {
                  log.error("Error while trying to clear thread configuration", e);
               }
            }
         }
      }
   }

   /**
    * Continuation run on success with the remote task's result string and task id.
    */
   protected interface NextStep<R> {
      R nextStep(String result, String taskId);
   }

   protected interface OnError {
      void notify(String debugInfo, String details, String taskId, VcloudException e);
   }

   /**
    * Passes null for onError to the full overload.
    */
   public <CR, PR> PR fork(JobExecution<PR> execution, double progressFrom, double progressTo, List<? extends Job<CR>> childJobs, Function<List<CR>, PR> nextStep) {
      return fork(execution, progressFrom, progressTo, childJobs, null, nextStep);

   }

   public <CR, PR> PR fork(JobExecution<PR> execution,
                           double progressFrom, double progressTo,
                           List<? extends Job<CR>> childJobs,
                           ChildJobManager.OnError<CR, PR> onError,
                           Function<List<CR>, PR> nextStep) {

      // The manager gets the parent execution, the progress range, the children and both
      // callbacks; the next line starts the children under the current principal.
      ChildJobManager<CR, PR> jobMgr =
            new ChildJobManager(execution,
                        progressFrom, progressTo,
                        childJobs,
                        onError,
                        nextStep,
                        ThreadConfig.THREAD_CONFIGURERS);

      jobMgr.fork(currentOwner(), jobEngine, ThreadConfig.FORK_THREAD_CONFIGURERS);

      // Unlike nextStep this returns null instead of throwing SuspendExecution, so the calling
      // step ends by returning this value.
      return null;

   }

   public <CR, PR> PR fork(JobExecution<PR> execution, double progressFrom, double progressTo, Job<CR> childJob, Function<List<CR>, PR> nextStep) {
      return fork(execution, progressFrom, progressTo, childJob, null, nextStep);
   }

   public <CR, PR> PR fork(JobExecution<PR> execution,
                           double progressFrom, double progressTo,
                           Job<CR> childJob,
                           ChildJobManager.OnError<CR, PR> onError,
                           Function<List<CR>, PR> nextStep) {

      return fork(execution,
                  progressFrom, progressTo,
                  Collections.singletonList(childJob),
                  onError,
                  nextStep);
   }

   /**
    * Resumes the execution with nextStep after delay on c4Scheduler and returns whatever
    * resumeLater returns.
    */
   protected <R> R runAfter(long delay, JobExecution<R> execution, Job<R> nextStep) {
      return jobEngine.resumeLater(c4Scheduler, delay, execution, nextStep);
   }
}
