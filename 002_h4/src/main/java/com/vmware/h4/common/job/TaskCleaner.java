/*
 * Maintains the task records held in a TaskRepo. At startup, init marks running tasks as failed
 * and then schedules one recurring deletion per TaskCleanupSpec on the shared scheduler. Each run
 * deletes tasks older than the spec's age, restricted to the spec's types when it has any.
 */
package com.vmware.h4.common.job;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCleaner
{
    private final ScheduledExecutorService scheduler;
    private final TaskRepo<?, ?> taskRepo;
    private final List<TaskCleanupSpec> specs;
    private static final Logger log = LoggerFactory.getLogger(TaskCleaner.class);

    public TaskCleaner(ScheduledExecutorService scheduler, TaskRepo<?, ?> taskRepo, List<TaskCleanupSpec> specs)
    {
        this.scheduler = scheduler;
        this.taskRepo = taskRepo;
        this.specs = specs;
    }

    @PostConstruct
    public void init()
    {
        log.info("Aborting running tasks...");
        taskRepo.failRunningTasks();
        for (TaskCleanupSpec spec : specs)
        {
            // An initial delay of 0 runs the first cleanup at once, and each later run starts
            // intervalMsec after the previous run ends. A non-positive intervalMsec makes
            // scheduleWithFixedDelay throw IllegalArgumentException, and the remaining specs are
            // then not scheduled.
            scheduler.scheduleWithFixedDelay(() -> {
                try
                {
                    // The cutoff is now minus the spec's age; with ageMsec 86400000, a run at noon
                    // removes tasks from before noon on the previous day.
                    Date removeBefore = new Date(System.currentTimeMillis() - spec.ageMsec);
                    log.info("Removing {} completed tasks before {}", spec.types != null ? spec.types : "", removeBefore);
                    // A spec built without types has null types and uses the untyped delete.
                    if (spec.types == null) {
                        taskRepo.deleteOldTasks(removeBefore);
                    } else {
                        taskRepo.deleteOldTasks(spec.types, removeBefore);
                    }
                }
                catch (Exception e)
                {
                    // Catching here keeps the schedule alive, because an exception escaping a
                    // scheduleWithFixedDelay task cancels all of its later runs.
                    log.warn("Failed to delete old completed {} tasks", spec.types != null ? spec.types : "", e);
                }
            }, 0, spec.intervalMsec, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Describes one cleanup schedule: the task types to match (null means no type filter), how old
     * a task must be to be deleted, and how often to run.
     */
    public static class TaskCleanupSpec
    {
        private final Set<String> types;
        private final long ageMsec;
        private final long intervalMsec;

        public TaskCleanupSpec(long ageMsec, long intervalMsec) {
            this.types = null;
            this.ageMsec = ageMsec;
            this.intervalMsec = intervalMsec;
        }

        public TaskCleanupSpec(String type, long ageMsec, long intervalMsec) {
            // Set.of rejects a null type with a NullPointerException.
            this.types = Set.of(type);
            this.ageMsec = ageMsec;
            this.intervalMsec = intervalMsec;
        }

        public TaskCleanupSpec(Set<String> types, long ageMsec, long intervalMsec) {
            this.types = types;
            this.ageMsec = ageMsec;
            this.intervalMsec = intervalMsec;
        }
    }
}
