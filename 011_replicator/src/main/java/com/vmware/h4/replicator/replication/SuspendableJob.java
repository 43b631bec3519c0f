/*
 * Base for jobs that pause while outside work runs and continue later from a callback. Each wait
 * helper registers a listener with the VC task monitor, the HBR task monitor or the job engine.
 * The listener carries the execution, a progress target and the continuation that yields the job's
 * result. The helper then throws SuspendExecution so the current execute call unwinds instead of
 * blocking. Overloads fill in absent failure handlers with null or with defaults that fail the
 * execution, and fork is the one helper that returns null rather than throwing.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.ChildJobListener;
import com.vmware.h4.jobengine.ChildJobManager;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.api.exceptions.HbrTaskMonitoringException;
import com.vmware.h4.replicator.config.ThreadConfig;
import com.vmware.h4.replicator.monitoring.JobTaskUpdateHandler;
import com.vmware.h4.replicator.monitoring.hbr.HbrTaskListener;
import com.vmware.h4.replicator.monitoring.hbr.HbrTaskMonitor;
import com.vmware.h4.replicator.monitoring.vc.task.VimTaskMonitor;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class SuspendableJob<R> implements Job<R> {
    @Autowired
    protected VimTaskMonitor vimTaskMonitor;
    @Autowired
    protected JobEngine jobEngine;
    @Autowired
    protected ExceptionConversionService exceptionConverter;
    @Autowired
    protected HbrTaskMonitor hbrTaskMonitor;

    /**
     * Never returns normally; the declared R only lets callers write return
     * waitForVcTaskAndResume(...), while the result comes later through the registered handler.
     */
    protected <RT> R waitForVcTaskAndResume(ManagedObjectReference taskRef, JobExecution<R> jobExecution, int progressTo,
                                            VlsiSettings vcSettings, ReplicationListener.NextStep<R, RT> nextStep,
                                            GenericServerException fallbackException, Consumer<Exception> onFail) {

        // The handler is keyed by the VC settings together with the task reference, and
        // fallbackException and onFail may be null.
        vimTaskMonitor.register(
                new EntityInfo.EntityKey(vcSettings, taskRef),
                new JobTaskUpdateHandler<>(
                        jobEngine,
                        jobExecution, progressTo, nextStep, fallbackException, exceptionConverter,
                        onFail));

        // Must come after registration, since the handler has to exist before this execution
        // unwinds.
        throw new SuspendExecution();
    }

    protected <RT> R waitForVcTaskAndResume(ManagedObjectReference taskRef, JobExecution<R> jobExecution, int progressTo,
                                            VlsiSettings vcSettings, ReplicationListener.NextStep<R, RT> nextStep) {
        // Passes null for both fallbackException and onFail.
        return waitForVcTaskAndResume(taskRef, jobExecution, progressTo, vcSettings, nextStep, null, null);
    }

    protected <RT> R waitForVcTaskAndResume(ManagedObjectReference taskRef, JobExecution<R> jobExecution, int progressTo,
                                            VlsiSettings vcSettings, ReplicationListener.NextStep<R, RT> nextStep, Consumer<Exception> onFail) {
        // Passes null for fallbackException only.
        return waitForVcTaskAndResume(taskRef, jobExecution, progressTo, vcSettings, nextStep, null, onFail);
    }

    protected <RT> R waitForVcTaskAndResume(ManagedObjectReference taskRef, JobExecution<R> jobExecution, int progressTo,
                                            VlsiSettings vcSettings, ReplicationListener.NextStep<R, RT> nextStep, GenericServerException fallbackException) {
        // Passes null for onFail only.
        return waitForVcTaskAndResume(taskRef, jobExecution, progressTo, vcSettings, nextStep, fallbackException, null);
    }

    /**
     * Runs childJob under the parent's user, maps its progress into the parent's
     * progressFrom..progressTo range, and turns the child result into the parent result through
     * nextStep; like the other helpers it ends by throwing SuspendExecution.
     */
    protected <CR, PR> PR childJob(Job<CR> childJob, JobExecution<PR> parentExecution, int progressFrom, int progressTo, Consumer<Exception> onChildFail, Function<CR, PR> nextStep) {
        ChildJobListener<CR, PR> listener = new ChildJobListener<CR, PR>(parentExecution, progressFrom, progressTo, nextStep, jobEngine) {
                @Override
                public void onFail(Exception e) {
                    // A supplied onChildFail replaces the default failure handling completely,
                    // because super.onFail is not called.
                    if (onChildFail != null) {
                        onChildFail.accept(e);
                        return;
                    }

                    super.onFail(e);
                }

                @Override
                public void onCompleted(Task<CR> completedTask) {
                    // Copies the child's warnings onto the parent before normal completion, so
                    // they are not lost when the child finishes.
                    if (completedTask != null && completedTask.warnings != null) {
                        completedTask.warnings.forEach(this.parentExecution::onWarning);
                    }
                    super.onCompleted(completedTask);
                }
        };

        jobEngine.execute(parentExecution.user, true, childJob, listener);

        throw new SuspendExecution();
    }

    protected <CR, PR> PR childJob(Job<CR> childJob, JobExecution<PR> parentExecution, int progressFrom, int progressTo, Function<CR, PR> nextStep) {
        return childJob(childJob, parentExecution, progressFrom, progressTo, null, nextStep);
    }

    /**
     * Starts all childJobs through a ChildJobManager and hands their results as a list to
     * nextStep; the progress bounds are doubles here.
     */
    public <CR, PR> PR fork(JobExecution<PR> parentExecution, double progressFrom, double progressTo, List<Job<CR>> childJobs, ChildJobManager.OnError<CR, PR> onError, Function<List<CR>, PR> nextStep) {
        final ChildJobManager<CR, PR> jobMgr = new ChildJobManager<>(parentExecution, progressFrom, progressTo, childJobs, onError, nextStep, ThreadConfig.THREAD_CONFIGURERS);

        jobMgr.fork(parentExecution.user, jobEngine, ThreadConfig.FORK_THREAD_CONFIGURERS);

        // Unlike the other helpers this does not throw SuspendExecution and returns null after
        // jobMgr.fork returns.
        return null;
    }

    /**
     * The progress range starts at the execution's current progress and ends at progressTo; task
     * errors go to onError and monitoring failures go to onMonitoringError with the task
     * reference.
     */
    protected R waitForHbrTaskAndResume(ManagedObjectReference hbrTask, JobExecution<R> jobExecution, int progressTo,
                                        Function<Object, R> onSuccess, Consumer<Exception> onError, Consumer<ManagedObjectReference> onMonitoringError) {
        hbrTaskMonitor.register(hbrTask,
                new HbrTaskListener<>(
                        jobExecution,
                        jobEngine,
                        ThreadConfigurer.initializeAll(ThreadConfig.THREAD_CONFIGURERS),
                        jobExecution.getProgress(),
                        progressTo,
                        onSuccess,
                        onError,
                        onMonitoringError));

        throw new SuspendExecution();
    }

    protected R waitForHbrTaskAndResume(ManagedObjectReference hbrTask, JobExecution<R> jobExecution, int progressTo,
                                        Function<Object, R> onSuccess) {
        // Task errors fail the job with the converted exception, and a monitoring failure fails it
        // with HbrTaskMonitoringException naming the task's value.
        return waitForHbrTaskAndResume(hbrTask, jobExecution, progressTo, onSuccess,
                e -> jobExecution.onFail(exceptionConverter.convert(e)),
                taskRef -> jobExecution.onFail(new HbrTaskMonitoringException(taskRef.getValue()))
        );
    }

    protected R waitForHbrTaskAndResume(ManagedObjectReference hbrTask, JobExecution<R> jobExecution, int progressTo,
                                        Function<Object, R> onSuccess, GenericServerException fallbackException) {
        // Same defaults as the overload above, except the converter also receives
        // fallbackException.
        return waitForHbrTaskAndResume(hbrTask, jobExecution, progressTo, onSuccess,
                e -> jobExecution.onFail(exceptionConverter.convert(e, fallbackException)),
                taskRef -> jobExecution.onFail(new HbrTaskMonitoringException(taskRef.getValue()))
        );
    }
}
