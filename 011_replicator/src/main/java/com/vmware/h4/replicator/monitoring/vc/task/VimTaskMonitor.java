/*
 * Turns successive task snapshots into handler callbacks. For each polled task, processUpdate gets
 * the new snapshot and the stored previous one. A failed or completed task gets one final callback
 * and is forgotten; a task still running gets keep-alive, progress and timeout reports. A task the
 * server no longer returns is reported as failed by dealWithMissingEntity.
 */
package com.vmware.h4.replicator.monitoring.vc.task;

import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.h4.replicator.vc.monitoring.VimEntityRefresher;
import com.vmware.h4.replicator.vc.monitoring.VimMonitor;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/*
 * Monitors tasks created at vcs using the task refresher.
 * 
 * When a task completes, fails or a progress change is detected in the task,
 * the registered handler is notified. A task that shows no change for longer
 * than taskTimeout is reported as timed out.
 */
public class VimTaskMonitor
    extends VimMonitor<TaskInfo, VimTaskMonitor.TaskUpdateHandler>
{
    /**
     * Milliseconds a task may stay unchanged before it is reported as timed out; defaults to
     * 3600000, one hour.
     */
    @Value("${vc.task.progress.timeout:3600000}")
    protected long taskTimeout;
    
    @Autowired
    protected TaskRefresher taskRefresher;
    @Autowired
    protected ScheduledExecutorService taskMonitorPollScheduler;
    
    public VimTaskMonitor(
        List<Class<? extends ThreadConfigurer<?>>> configurerClasses)
    {
        super(configurerClasses);
    }
    
    @Override
    protected TaskInfo processUpdate(
        TaskInfo taskInfo,
        TaskInfo oldTaskInfo,
        TaskUpdateHandler handler,
        List<ThreadConfigurer<?>> threadConfigurers) 
    {
        EntityInfo.EntityKey taskKey = taskInfo.getKey();
        // Terminal states are checked first; each sends a single final callback and then calls
        // forget on the task key.
        if (taskInfo.state == com.vmware.vim.binding.vim.TaskInfo.State.error)
        {
            final Exception err = taskInfo.error;
            notifyHandler(h -> h.taskFailed(err), handler, threadConfigurers);
            forget(taskKey);
        }
        else if (taskInfo.state == com.vmware.vim.binding.vim.TaskInfo.State.success)
        {
            notifyHandler(
                h -> h.taskComplete(taskInfo.result), handler, threadConfigurers);
            forget(taskKey);
        }
        else
        {
            // Every non-terminal state, including a null state, sends keepAlive on each poll
            // before the change checks below.
            notifyHandler(
                TaskUpdateHandler::keepAlive, handler, threadConfigurers);
            // On the first sighting, progress is reported only when the server returned a value.
            if (oldTaskInfo == null)
            {
                if (taskInfo.progress != null)
                {
                    Integer progress = taskInfo.progress;
                    notifyHandler(
                        h -> h.taskProgress(progress), handler, threadConfigurers);
                }
                return taskInfo;
            }
            else if (!oldTaskInfo.equals(taskInfo))
            {
                // Because equals ignores createdTimestamp, a change here lies in state, progress,
                // result or error. Progress is sent only if it moved, so going from queued at 40
                // to running at 40 sends no taskProgress.
                if (taskInfo.progress != null &&
                    !taskInfo.progress.equals(oldTaskInfo.progress))
                {
                    Integer progress = taskInfo.progress;
                    notifyHandler(
                        h -> h.taskProgress(progress),
                        handler,
                        threadConfigurers);
                }
                return taskInfo;
            }
            else if (System.currentTimeMillis() - oldTaskInfo.createdTimestamp > taskTimeout)
            {
                // Reached only when nothing changed: with the default timeout, an unchanged task
                // whose earlier snapshot is over 3600000 ms old is reported as timed out and
                // forgotten.
                notifyHandler(
                    TaskUpdateHandler::taskTimeout,
                    handler, threadConfigurers);
                forget(taskKey);
            }
        }
        // Returns null for terminal, timed-out and unchanged tasks; returns taskInfo only for a
        // first or changed snapshot.
        return null;
    }

    @Override
    protected void dealWithMissingEntity(
        EntityInfo.EntityKey missingTask,
        TaskUpdateHandler handler,
        List<ThreadConfigurer<?>> threadConfigurers)
    {
        // A task the server no longer reports is treated as a failure, and the exception message
        // carries the missing key.
        notifyHandler(
            h -> h.taskFailed(
                new RuntimeException("Task not found on server. Task Ref: " 
                + missingTask)), handler, threadConfigurers);
        forget(missingTask);
    }
    
    @Override
    protected VimEntityRefresher<TaskInfo> getRefresher()
    {
        return taskRefresher;
    }
    
    @Override
    protected ScheduledExecutorService getScheduledExecutor()
    {
        return taskMonitorPollScheduler;
    }
    
    public interface TaskUpdateHandler 
    {
        void keepAlive();
        void taskComplete(Object result);
        void taskProgress(int progress);
        void taskFailed(Exception exp);
        void taskTimeout();
    }
}
