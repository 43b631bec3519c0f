/*
 * Keeps a job execution touched while a closure runs on the calling thread. It schedules
 * execution.touch at once, then 25 seconds after each touch ends, and cancels the schedule when
 * the closure returns or throws.
 */
package com.vmware.h4.common.job;

import com.vmware.h4.jobengine.JobExecution;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class JobToucher {
    protected final ScheduledExecutorService scheduler;

    public JobToucher(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    public void run(JobExecution<?> execution, Runnable closure) {
        // Adapts the Runnable to the Supplier overload by returning null.
        run(execution, () -> {
            closure.run();
            return null;
        });
    }

    public <R> R run(JobExecution<?> execution, Supplier<R> closure) {
        Future<?> toucher = scheduler.scheduleWithFixedDelay(execution::touch, 0, 25, TimeUnit.SECONDS);
        try {
            return closure.get();
        } finally {
            // Passing false lets a touch already in progress finish instead of interrupting it.
            toucher.cancel(false);
        }
    }
}
