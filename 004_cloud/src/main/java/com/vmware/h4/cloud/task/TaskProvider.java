/*
 * Contract for fetching one task, querying tasks and bulk polling them, implemented against the
 * local repo by LocalTaskProvider and per peer site by RemoteTaskProvider.
 */
package com.vmware.h4.cloud.task;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.spaf.C4TaskQuery;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.UUID;

public interface TaskProvider {

    public C4ApiTask<?> getOne(UUID taskId);

    public QueryResult<C4ApiTask<?>> query(C4TaskQuery query);

    public TasksPollResponse bulkPoll(List<UUID> taskIds);

}
