/*
 * Declares three reads of API tasks: one by id, a query returning a QueryResult, and a bulk poll
 * over a list of ids.
 */
package com.vmware.h4.manager.task;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.spaf.H4TaskQuery;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.UUID;

public interface TaskProvider {
   H4ApiTask<?> getOne(UUID taskId);
   QueryResult<H4ApiTask<?>> query(H4TaskQuery query);
   TasksPollResponse bulkPoll(List<UUID> taskIds);
}
