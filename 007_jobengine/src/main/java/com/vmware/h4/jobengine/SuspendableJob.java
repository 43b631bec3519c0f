/*
 * Lets a job hand work to child jobs and then stop its current step. The single-child path starts
 * the child through the engine under the parent's user, with a listener that copies the child's
 * warnings to the parent. That listener also gets the progress range, nextStep and the engine from
 * ChildJobListener. The multi-child path hands the whole list to ChildJobManager, which forks the
 * children and is given nextStep for their combined results.
 */
package com.vmware.h4.jobengine;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public interface SuspendableJob<R> extends Job<R> {

    /**
     * The PR return type lets a caller write return childJob(...), but the method never returns
     * normally. It always throws SuspendExecution once the child has been handed to the engine.
     */
    default <CR, PR> PR childJob(Job<CR> childJob,
                                 JobExecution<PR> parentExecution,
                                 int progressFrom, int progressTo,
                                 Consumer<Exception> onChildFail,
                                 Function<CR, PR> nextStep,
                                 JobEngine jobEngine) {
        ChildJobListener<CR, PR> listener =
                new ChildJobListener<CR, PR>(parentExecution, progressFrom, progressTo, nextStep, jobEngine) {
                    @Override
                    public void onFail(Exception e) {
                        // A caller-supplied failure handler replaces ChildJobListener's own onFail
                        // entirely. The default runs only when onChildFail is null.
                        if (onChildFail != null) {
                            onChildFail.accept(e);
                            return;
                        }
                        super.onFail(e);
                    }

                    @Override
                    public void onCompleted(Task<CR> completedTask) {
                        // Warnings reach the parent execution before the superclass completion
                        // handling runs. A null task or null warning list is skipped rather than
                        // failing.
                        if (completedTask != null && completedTask.warnings != null) {
                            completedTask.warnings.forEach(this.parentExecution::onWarning);
                        }
                        super.onCompleted(completedTask);
                    }
                };
        jobEngine.execute(parentExecution.user, true, childJob, listener);
        // Throwing unwinds the parent's current step. From here on, only the listener above
        // carries the parent forward.
        throw new SuspendExecution();
    }

    default <CR, PR> PR childJob(Job<CR> childJob,
                                 JobExecution<PR> parentExecution,
                                 int progressFrom, int progressTo,
                                 Function<CR, PR> nextStep,
                                 JobEngine jobEngine) {
        // Overload with no failure handler, so a child failure falls through to ChildJobListener's
        // default onFail.
        return childJob(childJob, parentExecution, progressFrom, progressTo, null, nextStep, jobEngine);
    }

    /**
     * Progress bounds are doubles here, unlike childJob's ints. This method returns null after
     * forking instead of throwing SuspendExecution.
     */
    default <CR, PR> PR childJobs(JobExecution<PR> parentExecution,
                                 double progressFrom, double progressTo,
                                 List<Job<CR>> childJobs,
                                 ChildJobManager.OnError<CR, PR> onError,
                                 Function<List<CR>, PR> nextStep,
                                 JobEngine jobEngine,
                                 List<Class<? extends ThreadConfigurer<?>>> threadConfigurers,
                                 List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers) {
        ChildJobManager<CR, PR> jobMgr = new ChildJobManager<>(parentExecution, progressFrom, progressTo,
                childJobs, onError, nextStep, parentThreadConfigurers);
        // threadConfigurers are passed to fork, while parentThreadConfigurers went to the
        // manager's constructor.
        jobMgr.fork(parentExecution.user, jobEngine, threadConfigurers);
        return null;
    }

}
