/*
 * Bridges HbrTaskMonitor callbacks into a job-engine execution. Every callback runs through
 * executeHandler, which applies each thread configurer, runs the action, then clears each
 * configurer, so the action runs with that thread setup in place. Success resumes the job with
 * onSuccess applied to the task result. Failures and vanished tasks go to the supplied consumers.
 * Progress updates are rescaled into this task's share of the job's progress, and keep-alives
 * touch the execution.
 */
package com.vmware.h4.replicator.monitoring.hbr;

import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HbrTaskListener<R> implements HbrTaskMonitor.TaskListener {
    private static final Logger log = LoggerFactory.getLogger(HbrTaskListener.class);

    private final JobExecution<R> jobExecution;
    private final JobEngine jobEngine;
    private final List<ThreadConfigurer<?>> threadConfigurers;
    /**
     * progressFrom and progressTo bound the slice of the job's progress that this remote task
     * covers; HBR's 0 to 100 percent is mapped linearly into it.
     */
    private final int progressFrom;
    private final int progressTo;
    private final Consumer<Exception> onError;
    private final Function<Object, R> onSuccess;
    private final Consumer<ManagedObjectReference> onMonitoringError;

    public HbrTaskListener(JobExecution<R> jobExecution,
                           JobEngine jobEngine,
                           List<ThreadConfigurer<?>> threadConfigurers,
                           int progressFrom,
                           int progressTo, Function<Object, R> onSuccess,
                           Consumer<Exception> onError,
                           Consumer<ManagedObjectReference> onMonitoringError)
    {
        this.jobExecution = jobExecution;
        this.jobEngine = jobEngine;
        this.threadConfigurers = threadConfigurers;
        this.progressFrom = progressFrom;
        this.progressTo = progressTo;
        this.onError = onError;
        this.onSuccess = onSuccess;
        this.onMonitoringError = onMonitoringError;
    }

    @Override
    public void onSuccess(TaskInfo taskInfo) {
        log.debug("The HBR Task succeeded {}", taskInfo);
        executeHandler(() -> {
            // The job is resumed through the engine rather than completed here. The function
            // passed in ignores its argument and returns whatever onSuccess maps from the HBR task
            // result.
            jobEngine.resume(jobExecution, ignored -> onSuccess.apply(taskInfo.getResult()));
        });
    }

    @Override
    public void onError(TaskInfo taskInfo) {
        log.debug("The HBR task failed {}", taskInfo);
        executeHandler(() -> onError.accept(taskInfo.getError()));
    }

    @Override
    public void onMonitoringError(ManagedObjectReference taskRef) {
        log.debug("Task {} disappeared from HBR", taskRef);
        executeHandler(() -> onMonitoringError.accept(taskRef));
    }

    @Override
    public void onUpdate(TaskInfo taskInfo) {
        int taskProgress = 0;
        // A null progress counts as zero, which moves the job to progressFrom.
        if (taskInfo.getProgress() != null) {
            taskProgress = taskInfo.getProgress();
        }

        // Integer arithmetic, multiplying before dividing: for a range of 20 to 60 with HBR at 45
        // percent, 20 + 40 * 45 / 100 = 20 + 1800 / 100 = 38.
        int progress = progressFrom + (progressTo - progressFrom) * taskProgress / 100;
        executeHandler(() -> {
            log.debug("HBR's task {} progress is {} - moving our progress from {} to {}",
                    taskInfo.getTask().getValue(), taskInfo.getProgress(), jobExecution.getProgress(), progress);
            jobExecution.onProgress(progress);
        });
    }

    @Override
    public void keepAlive() {
        executeHandler(jobExecution::touch);
    }

    /**
     * Exceptions from configure or from the action are logged, not rethrown, so the caller's loop
     * continues. clear runs for every configurer even if configure failed part way, and a failing
     * clear does not stop the remaining ones.
     */
    private void executeHandler(Runnable r) {
        try {
            for (ThreadConfigurer<?> configurer : threadConfigurers) {
                configurer.configure();
            }

            r.run();
        } catch (Exception e) {
            log.error("Caught an exception, while notifying hbr task listeners", e);
        } finally {
            for (ThreadConfigurer<?> configurer : threadConfigurers) {
                try {
                    configurer.clear();
                } catch (Exception e) {
                    log.error("Error while trying to clear thread configuration", e);
                }
            }
        }
    }
}
