/*
 * Adapts vCenter task monitor callbacks to a job-engine execution. Task progress from 0 to 100 is
 * mapped into the range from the job's progress at construction up to progressTo. On completion
 * the job is resumed with a continuation that sets progressTo and passes the task result to
 * nextStep. Failures are either converted through the exception converter, with a fallback, or
 * handed to onFail. Timeouts always fail the job.
 */
package com.vmware.h4.replicator.monitoring;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.exceptions.common.TimeoutException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.monitoring.vc.task.VimTaskMonitor;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobTaskUpdateHandler<R, RT> implements VimTaskMonitor.TaskUpdateHandler {
   private static final Logger log = LoggerFactory.getLogger(JobTaskUpdateHandler.class);

   private final JobEngine jobEngine;
   private final JobExecution<R> jobExecution;
   private final ReplicationListener.NextStep<R, RT> nextStep;
   private final GenericServerException fallbackException;
   private final ExceptionConversionService exceptionConverter;
   private final Consumer<Exception> onFail;
   private final int progressFrom;
   private final int progressTo;

   public JobTaskUpdateHandler(final JobEngine jobEngine,
                               final JobExecution<R> jobExecution,
                               final int progressTo,
                               final ReplicationListener.NextStep<R, RT> nextStep,
                               final GenericServerException fallbackException,
                               final ExceptionConversionService exceptionConverter,
                               final Consumer<Exception> onFail) {
      this.jobEngine = jobEngine;
      // The start of the progress range is captured once here, so the handler must be built while
      // the job is at the point where this task begins.
      this.progressFrom = jobExecution.getProgress();
      this.progressTo = progressTo;
      this.jobExecution = jobExecution;
      this.nextStep = nextStep;
      // A null fallback is replaced by a default GenericServerException, so the converter always
      // receives one.
      this.fallbackException = fallbackException == null ? new GenericServerException() : fallbackException;
      this.exceptionConverter = exceptionConverter;
      this.onFail = onFail;
   }

   @Override
   public void keepAlive() {
      jobExecution.touch();
   }

   @Override
   public void taskComplete(final Object result) {
      // The continuation runs when the engine resumes the job. The cast to RT is unchecked, so a
      // result of the wrong type surfaces only where nextStep uses it.
      jobEngine.resume(jobExecution, new Job<R>() {
         @Override
         public R execute(final JobExecution<R> jobExecution) {
            jobExecution.onProgress(progressTo);
            return nextStep.nextStep((RT) result);
         }
      });
   }

   @Override
   public void taskProgress(final int progress) {
      // Multiplying before dividing keeps integer precision. For example, from 20 to 60 at task
      // progress 50 gives 20 + 40 * 50 / 100 = 40.
      int newProgress = progressFrom + (progressTo - progressFrom) * progress / 100;
      jobExecution.onProgress(newProgress);
   }

   @Override
   public void taskFailed(final Exception cause) {
      log.error("Task {} has failed.", jobExecution.task.id, cause);
      // Without onFail, the job itself is failed with the converted exception. With onFail, the
      // raw cause goes to that consumer and the job is not failed here.
      if (onFail == null) {
         GenericServerException jobException = exceptionConverter.convert(cause, fallbackException);
         jobExecution.onFail(jobException);
      } else {
         onFail.accept(cause);
      }
   }

   @Override
   public void taskTimeout() {
      // Fails the job directly, whether or not onFail is set.
      jobExecution.onFail(new TimeoutException("vCenter"));
   }
}
