package com.vmware.h4.replicator.monitoring.vc.task;

import com.vmware.h4.replicator.vc.monitoring.VimEntityRefresher;

/**
 * Returns task status for tasks at the remote vc side. The refresher is an
 * interface, so that different implementations of refreshing task status
 * can be provided.
 */
public interface TaskRefresher extends 
    VimEntityRefresher<TaskInfo>
{
    
}
