package com.vmware.h4.jobengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobEngine {

   private static final Logger log = LoggerFactory.getLogger(JobEngine.class);

   protected final TaskRepository<?> taskRepo;
   protected final int threadsPerUser;
   protected final ExecutorService parentExecutor;
   protected final ConcurrentHashMap<String, ExecutorService> pools;
   protected final List<String> logTruncateList;
   protected final WorkflowThrottler throttler;
   protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;

   public JobEngine(TaskRepository<?> taskRepo, int threadsPerUser,
            ExecutorService parentExecutor, List<String> logTruncateList, List<WorkflowThrottler.Limit> limits,
            List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
      this.taskRepo = taskRepo;
      this.threadsPerUser = threadsPerUser;
      this.parentExecutor = parentExecutor;
      this.pools = new ConcurrentHashMap<>();
      this.logTruncateList = logTruncateList;
      this.throttler = new WorkflowThrottler(limits, this);
      this.configurerClasses = configurerClasses;
   }

   public <R> Task<R> execute(String user, Job<R> job) {
      return execute(user, false, job, null);
   }

   public <R> Task<R> execute(String user, boolean sync, Job<R> job, JobListener<R> listener) {
      return execute(user, sync, job, listener, null);
   }

   /**
    * @param configurerClasses whenever this is null, the default configurers
    *           will be used
    */
   public <R> Task<R> execute(String user, boolean sync, Job<R> job, JobListener<R> listener,
            List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
      // Unchecked cast: one repository serves tasks of every result type.
      TaskRepository<R> repo = (TaskRepository<R>) taskRepo;

      Task<R> task = repo.create(user, job.getWorkflowInfo());
      // A task reported as already started is returned as it is. Nothing is run and no listener is
      // attached.
      if (task.isAlreadyStarted) {
         return task;
      }

      List<JobListener<R>> jobListeners = new ArrayList<>();

      // when job itself is a listener we always need to add it...
      if (job instanceof JobListener) {
         JobListener<R> self = (JobListener<R>) job;
         jobListeners.add(self);
      }

      if (listener != null) {
         jobListeners.add(listener);
      }

      // if we manage any throttled quotas, make sure to release them when we
      // finish
      if (sync == false && job.getThrottlingBuckets().isEmpty() == false) {
         // Only asynchronous runs go through the throttler, so only they hold bucket quota to give
         // back. onCompleted fires after both success and failure.
         jobListeners.add(new JobListener<R>() {

            @Override
            public void onCompleted(Task<R> completedTask) {
               throttler.complete(job.getThrottlingBuckets());
            }

         });
      }

      JobExecution<R> execution = new JobExecution<R>(user, task, repo, jobListeners,
               logTruncateList);

      if (sync) {
         // Runs on the caller's thread with no configurers and no throttling. The repository is
         // read again so the caller sees the final state.
         execute(execution, job, Collections.emptyList());
         return repo.find(user, task.id);
      } else {
         // asynchronous mode hands the job to the throttler
         configurerClasses = configurerClasses == null ? this.configurerClasses : configurerClasses;
         throttler.submit(execution, job, configurerClasses);
         return task;
      }
   }

   public void touchQueued() {
      throttler.touchQueued();
   }

   /**
    * Resumes the next pass of the job execution in the thread pool for given
    * user, using the default configurers.
    * 
    * @see JobEngine#resume(JobExecution, Job, List)
    */
   public <R> void resume(JobExecution<R> execution, Job<R> job) {
      resume(execution, job, null);
   }

   /**
    * Execute a job in the thread pool for given user.<br>
    * <br>
    * Warning: you <strong>must</strong> make sure that the job will eventually
    * either succeed or fail the execution, as well as inform us of any progress
    * in order to avoid zombie tasks.
    * 
    * @param configurerClasses whenever this is null, the default configurers
    *           will be used
    * @see JobEngine#resumeLater(ScheduledExecutorService, long, JobExecution,
    *      Job)
    */
   public <R> void resume(JobExecution<R> execution, Job<R> job,
            List<Class<? extends ThreadConfigurer<?>>> configurerClasses) {
      ExecutorService pool = executor(execution.user);
      // Configurers are created here on the calling thread and applied on the pool thread when the
      // pass runs.
      List<ThreadConfigurer<?>> configurers = ThreadConfigurer
               .initializeAll(configurerClasses != null ? configurerClasses : this.configurerClasses);

      // make sure this job does not timeout before the resumed execution gets
      // the chance to run
      execution.touch();

      if (log.isTraceEnabled()) {
         log.trace("Scheduling execution for user {} and task {}", execution.user, execution.task.id);
      }

      pool.execute(() -> execute(execution, job, configurers));
   }

   /**
    * Starts a queued job in the thread pool for its user.
    */
   <R> void resumeQueuedJob(JobExecution<R> execution, Job<R> job,
            List<ThreadConfigurer<?>> configurers) {
      ExecutorService pool = executor(execution.user);
      // Takes configurers that are already initialized and does not touch the task first.
      pool.execute(() -> execute(execution, job, configurers));
   }

   /**
    * Delays execution of the given job and simultaneously ensures it will not
    * timeout by touching the job periodically. Job will be resumed in the
    * thread pool for given user.
    * 
    * @param executor will be used to schedule future executions
    * @param delay for how many milliseconds should we wait before
    *           re-executing the job
    */
   public <R> R resumeLater(ScheduledExecutorService executor, long delay,
            JobExecution<R> execution, Job<R> job) {
      final ExecutorService pool = executor(execution.user);
      // Always uses the engine's default configurers.
      final List<ThreadConfigurer<?>> configurers = ThreadConfigurer.initializeAll(configurerClasses);

      // touch now and then every 25 seconds until the job is resumed
      execution.touch();

      // The touch runs on the scheduler's thread, so the configurers are set up and cleared around
      // each call.
      final Future<?> toucher = executor.scheduleWithFixedDelay(() -> {
         try {
            configurers.forEach(c -> c.configure());
            execution.touch();
         } finally {
            clearConfigurers(configurers);
         }
      }, 25, 25, TimeUnit.SECONDS);

      executor.schedule(() -> {
         // cancel(false) lets a touch already in progress finish before the job is handed to the
         // user's pool.
         toucher.cancel(false);
         pool.execute(() -> execute(execution, job, configurers));
      }, delay, TimeUnit.MILLISECONDS);

      // Always thrown, so the caller's current pass ends here and this method never returns a
      // value.
      throw new SuspendExecution();
   }

   /**
    * Each clear runs in its own try block, so one failing configurer does not keep the others from
    * clearing.
    */
   protected void clearConfigurers(List<ThreadConfigurer<?>> configurers) {
      for (ThreadConfigurer<?> configurer : configurers) {
         try {
            configurer.clear();
         } catch (Exception e) {
            log.warn("Error while trying to clear thread configuration", e);
         }
      }
   }

   /**
    * One pass of a job: configurers are set up first and always cleared afterwards.
    * SuspendExecution leaves the task neither completed nor failed. Any other Exception fails it.
    * Errors that are not Exceptions propagate.
    */
   protected <R> void execute(JobExecution<R> execution, Job<R> job,
            List<ThreadConfigurer<?>> configurers) {
      try {
         for (ThreadConfigurer<?> configurer : configurers) {
            configurer.configure();
         }

         if (log.isTraceEnabled()) {
            log.trace("Executing task {}", execution.task.id);
         }

         R result = job.execute(execution);
         execution.onComplete(result);
      } catch (SuspendExecution e) {
         log.debug("Suspending execution for task {}", execution.task.id);
      } catch (Exception e) {
         execution.onFail(e);
      } finally {
         clearConfigurers(configurers);
      }
   }

   protected ExecutorService executor(String user) {
      ExecutorService pool = pools.get(user);
      if (pool != null) {
         return pool;
      }

      // Two threads can race to create a pool for the same user. putIfAbsent keeps the first one,
      // and the other pool is returned to nobody.
      pool = new ThrottledExecutorService(threadsPerUser, parentExecutor);
      ExecutorService existing = pools.putIfAbsent(user, pool);
      return existing == null ? pool : existing;
   }
}
