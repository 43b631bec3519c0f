package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.replicator.h4dm.DataMoverConnector;
import com.vmware.h4.replicator.h4dm.DataMoverService;
import com.vmware.h4.replicator.h4dm.DataMoverTaskMonitorService;
import com.vmware.h4.replicator.h4dm.DmJobFactory;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.h4dm.client.DataMoverClient;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for Data Mover replication jobs.
 */
public abstract class BaseDmReplicationJob<T> extends SuspendableJob<T> {
   private static final Logger log = LoggerFactory.getLogger(BaseDmReplicationJob.class);

   @Autowired
   protected DataMoverTaskMonitorService taskMonitorService;

   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   @Autowired
   protected DataMoverService dataMoverService;

   @Autowired
   protected DataMoverConnector dataMoverConnector;

   @Autowired
   protected JobEngine jobEngine;

   @Autowired
   protected DmJobFactory jobFactory;

   /**
    * One poller per job instance. It is used only when waiting for cancelled tasks.
    */
   protected final TaskPoller taskPoller = new TaskPoller();

   protected UUID managerId() {
      return securityHolder.getManagerId();
   }

   /**
    * Waits for a list of tasks to complete and continues with {@code nextStep} on success or {@code onError} on failure.
    */
   protected <R, RT> R nextStep(final JobExecution<R> jobExecution,
                                List<UUID> tasks, long timeout, int progressTo,
                                Function<List<RT>, R> nextStep,
                                BiConsumer<List<Task<RT>>, List<Task<RT>>> onError) {
      // The continuation must be registered before throwing. Otherwise nothing would resume the
      // job.
      taskMonitorService.registerTasks(jobExecution, tasks, timeout, progressTo, nextStep, onError);
      log.debug("Suspending execution for task {}, waiting for Data Mover tasks {} to complete", jobExecution.task.id, tasks);
      // This method always throws and never returns R. The return type only lets callers write
      // "return nextStep(...)".
      throw new SuspendExecution();
   }

   /**
    * Waits for a single task to complete and continues with {@code nextStep} on success or {@code onError} on failure.
    */
   protected <R, RT> R nextStep(final JobExecution<R> jobExecution,
                                final ApiTask<RT> remoteTask, int progressTo,
                                ReplicationListener.NextStep<R, RT> nextStep, ReplicationListener.OnError onError) {
      // The continuation must be registered before throwing, so the monitor can resume the job.
      taskMonitorService.registerTask(jobExecution, remoteTask, nextStep, onError, progressTo);
      log.debug("Suspending execution for task {}, waiting for Data Mover task {} to complete", jobExecution.task.id, remoteTask.id);
      // This method always throws. The generic return type only serves callers' return statements.
      throw new SuspendExecution();
   }

   /**
    * Cancel the tasks given and waits for cancelled tasks to finish. It ignores DMS tasks which are considered gone.
    * @param jobExecution The job execution that cancels tasks.
    * @param tasks The tasks to be cancelled.
    */
   protected void cancelDataMoverTasks(JobExecution<T> jobExecution, List<UUID> tasks) {
      // Only tasks the Data Mover still knows come back from cancelTasks. Tasks already gone are
      // dropped here.
      final List<UUID> cancelledTasks =
            dataMoverService.cancelTasks(tasks).stream()
            .map(t -> t.id).collect(Collectors.toList());

      // When nothing was cancelled, no client is acquired and there is nothing to wait for.
      if (cancelledTasks.isEmpty()) {
         log.debug("All tasks {} are gone from Data Mover!.", tasks);
         return;
      }
      waitCancelledTasks(jobExecution, cancelledTasks);
   }

   /**
    * Wait for completion of the cancelled tasks given. The task are supposed to have been cancelled prior this method is called.
    *
    * @param jobExecution The job execution used to wait for tasks.
    * @param cancelledTasks The tasks that are cancelled.
    */
   protected void waitCancelledTasks(JobExecution<T> jobExecution, List<UUID> cancelledTasks) {
      final List<UUID> succeededTasks = new ArrayList<>();
      final List<UUID> failedTasks = new ArrayList<>();
      // try-with-resources releases the client even if a wait throws. The tasks are waited for one
      // after another.
      try (final DataMoverClient client = dataMoverConnector.acquire()) {
         // Every poll touches the execution, so it stays marked as alive during a long wait.
         cancelledTasks.stream().map(id -> taskPoller.waitForTask(client.task, id, t -> jobExecution.touch(),
                                                   (Map) client.defaultHeadersSupplier.get(), Void.class))
               .forEach(ct -> {
                  if (ct.isSucceeded()) {
                     succeededTasks.add(ct.id);
                  } else {
                     // A cancelled task also lands here. Failures are only logged and never
                     // thrown.
                     failedTasks.add(ct.id);
                  }
               });
      }

      log.debug("Tasks {} completed successfully and tasks {} have failed (cancelled or other failure)", succeededTasks, failedTasks);
   }

   /**
    * Waits for all vc tasks given and then continues with the next step passed.
    * @param jobExecution The job execution that waits for tasks.
    * @param tasks The tasks the job execution waits for.
    * @param progressTo The percentage of the job progress at the end of all tasks given.
    * @param vlsiSettings The current vlsi.
    * @param nextStep The next step to be run after all tasks complete.
    */
   protected T waitVcTasks(JobExecution<T> jobExecution, List<ManagedObjectReference> tasks, int progressTo,
                           VlsiSettings vlsiSettings, Supplier<T> nextStep) {
      // A null or empty list goes straight to nextStep. This also avoids dividing by zero below.
      if (CollectionUtil.isNullOrEmpty(tasks)) return nextStep.get();

      final Iterator<ManagedObjectReference> tasksIt = tasks.iterator();
      //each task advances the progress by an equal share of the range from the current progress to progressTo
      final int progressStep = (progressTo - jobExecution.getProgress()) / tasks.size();
      return waitVcTasks(jobExecution, tasksIt, progressStep, vlsiSettings, nextStep);
   }

   protected T waitVcTasks(JobExecution<T> jobExecution, Iterator<ManagedObjectReference> tasksIt, int progressStep,
                           VlsiSettings vlsiSettings, Supplier<T> nextStep) {
      // The shared iterator carries the position across suspensions. Each resumed call takes the
      // next task.
      if (!tasksIt.hasNext()) {
         return nextStep.get();
      }
      final ManagedObjectReference task = tasksIt.next();
      // Each task's target is the progress at the time it starts plus one step.
      return waitForVcTaskAndResume(task, jobExecution, jobExecution.getProgress() + progressStep,
                                    vlsiSettings,
                                    res -> waitVcTasks(jobExecution, tasksIt, progressStep, vlsiSettings, nextStep),
                                    (Consumer<Exception>) e -> {
                                       log.warn("Vc task {} has failed", task, e);
                                       // A failed VC task only adds a warning. The job goes on
                                       // with the remaining tasks and then runs nextStep.
                                       jobExecution.onWarning(e, null);
                                       // After a failure the job is resumed through the engine and
                                       // continues with the same iterator.
                                       jobEngine.resume(jobExecution, je -> waitVcTasks(jobExecution, tasksIt, progressStep, vlsiSettings, nextStep));
                                    });
   }

}
