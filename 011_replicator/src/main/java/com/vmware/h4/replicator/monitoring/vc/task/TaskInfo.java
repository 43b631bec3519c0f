/*
 * Holds one polled snapshot of a remote task: its key, state, progress, result and error. equals
 * and hashCode cover every field except createdTimestamp, so two polls that found the same data
 * compare equal. The task monitor relies on this to spot an unchanged task, then measures its
 * timeout from the older snapshot's timestamp.
 */
package com.vmware.h4.replicator.monitoring.vc.task;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo;

import java.util.Objects;

class TaskInfo implements EntityInfo
{
    public final EntityKey key;
    public final com.vmware.vim.binding.vim.TaskInfo.State state;
    public final Integer progress;
    public final Object result;
    public final Exception error;
    /**
     * Milliseconds since the epoch, taken when the snapshot object is constructed; it is left out
     * of equals and hashCode.
     */
    public final long createdTimestamp;
    
    public TaskInfo(
        EntityKey key, 
        com.vmware.vim.binding.vim.TaskInfo.State state, 
        Integer progress, 
        Object result, 
        Exception error)
    {
        this.createdTimestamp = System.currentTimeMillis();
        this.key = key;
        this.state = state;
        this.progress = progress;
        this.result = result;
        this.error = error;
    }

    @Override
    public EntityKey getKey()
    {
        return key;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }
        TaskInfo taskInfo = (TaskInfo) o;
        return Objects.equals(key, taskInfo.key) &&
               (state == taskInfo.state) &&
               Objects.equals(progress, taskInfo.progress) &&
               Objects.equals(result, taskInfo.result) &&
               Objects.equals(error, taskInfo.error);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(key, state, progress, result, error);
    }
}
