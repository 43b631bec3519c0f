/*
 * Polls an HBR task's info until it reaches success or error, throwing TimeoutException when its
 * progress stops changing for longer than the timeout. The five-argument waitForTask does the
 * polling. The shorter overloads fill in the interval and timeout from configuration or the class
 * defaults. They also turn an optional JobExecution into an UpdateListener with
 * progressingUpdateListener, which maps the task's 0-100 progress onto a slice of the job's own
 * progress.
 */
package com.vmware.h4.replicator.util;

import static com.vmware.vim.binding.hbr.replica.TaskInfo.State.error;
import static com.vmware.vim.binding.hbr.replica.TaskInfo.State.success;

import com.vmware.h4.exceptions.common.TimeoutException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.vim.binding.hbr.replica.Task;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Polls an hbr task until completion.  Returns task info with task state and progress.
 * Provides callbacks for each task progress tick.
 */
@Component
public class HbrTaskPoller {

    public static interface UpdateListener {
        void onUpdate(int progress);
    }

    private static final Logger log = LoggerFactory.getLogger(HbrTaskPoller.class);

    /**
     * Milliseconds, passed to Thread.sleep between polls.
     */
    public static final long DEFAULT_POLL_INTERVAL = 100L;

    /**
     * Milliseconds without a progress change before giving up; 600000 is ten minutes.
     */
    public static final long DEFAULT_TASK_TIMEOUT = 600000L;

    /**
     * The -1 default marks the setting as absent; any value of zero or less makes the overloads
     * fall back to the class defaults.
     */
    @Value("${hbr.task.poll.interval:-1}")
    protected long taskPollInterval;

    @Value("${hbr.task.progress.timeout:-1}")
    protected long taskProgressTimeout;

    public TaskInfo waitForTask(ManagedObjectReference taskRef,
                                long pollInterval,
                                long timeout,
                                VlsiConnection hbrConn,
                                UpdateListener updateListener) {
        final Task hbrTask = hbrConn.createStub(Task.class, taskRef);
        long lastProgressUpdate = System.currentTimeMillis();
        int lastProgress = 0;

        // The deadline is measured from the last progress change, not from the start, so timeout
        // limits stalling rather than total duration. Example: with timeout 600000, a task that
        // moves from 10 to 20 after nine minutes gets a fresh ten minutes.
        while ((lastProgressUpdate + timeout) > System.currentTimeMillis()) {
            final TaskInfo info = hbrTask.getInfo();

            // Terminal states are checked before progress, so a finished task returns even if it
            // never reported progress; an error state is returned, not thrown.
            if (info.getState() == success ||
                    info.getState() == error) {
                return info;
            }

            final Integer taskProgress = info.getProgress();

            // Only upate our last seen time & progress when we've seen progress move.
            if (taskProgress != null && !taskProgress.equals(lastProgress)) {
                lastProgress = info.getProgress();
                lastProgressUpdate = System.currentTimeMillis();
            }

            // The listener is called on every poll with the last seen value, even when it did not
            // change.
            if (updateListener != null) {
                updateListener.onUpdate(lastProgress);
            }

            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                log.warn("Thread interrupted while sleeping.", e);
                // Restoring the interrupt flag lets callers further up still see the interruption
                // after the IllegalStateException.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for hbr task.", e);
            }
        }

        throw new TimeoutException("Hbr task timed out.");
    }

    public TaskInfo waitForTask(ManagedObjectReference taskRef, VlsiConnection hbrConn) {
        // Without a job the listener is null, so progress only feeds the timeout.
        return waitForTask(taskRef, hbrConn, null, -1);
    }


    public TaskInfo waitForTask(ManagedObjectReference taskRef,
                                 VlsiConnection hbrConn,
                                 JobExecution<?> jobExecution,
                                 int progressTo) {
        UpdateListener jobUpdateListener = progressingUpdateListener(jobExecution, progressTo);
        return waitForTask(taskRef,
                taskPollInterval > 0 ? taskPollInterval : DEFAULT_POLL_INTERVAL,
                taskProgressTimeout > 0 ? taskProgressTimeout : DEFAULT_TASK_TIMEOUT,
                hbrConn,
                jobUpdateListener);
    }

    /**
     * Provide an UpdateListener which updates the jobExecution progress between the current job progress
     * and the `progressTo` parameter.
     *
     * Note:  Hbr Tasks progress from 0-100.
     *
     * @param jobExecution Job to notify
     * @param progressTo end range to report on jobExecution
     * @return UpdateListener
     */
    public static UpdateListener progressingUpdateListener(final JobExecution<?> jobExecution, int progressTo) {
        // A null job gives a null listener before progressTo is checked, which is why the
        // two-argument waitForTask can pass -1.
        if (jobExecution == null) {
            return null;
        } else {
            final int initialProgress = jobExecution.getProgress();
            final int progressRange = progressTo - initialProgress;

            // Rejects a progressTo below the job's current progress or more than 100 above it.
            if (progressRange < 0 || progressRange > 100) {
                throw new IllegalArgumentException("progressTo must be between 0 and 100");
            }

            // The product and division are int arithmetic, so the scaled value is already
            // truncated before Math.floor. Example: job at 20 and progressTo 60 give range 40;
            // task progress 33 becomes 20 + 1320/100 = 20 + 13 = 33, and progress 100 reaches 60.
            return (hbrTaskProgress) -> jobExecution.onProgress((int) (initialProgress + Math.floor(hbrTaskProgress * progressRange/100)));
        }
    }
}
