// Stand-in for the task part of the data mover client library: reads and cancels the in-memory data mover's
// tasks (see DataMover) instead of asking a remote service.
package com.vmware.h4dm.client;

import com.vmware.task.rest.client.TaskClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class DataMoverTaskClient extends TaskClient {

    private final DataMoverClient dataMover;

    DataMoverTaskClient(DataMoverClient dataMover) {
        super(null, null);
        this.dataMover = dataMover;
    }

    @Override
    public <RT> ApiTask<RT> get(UUID taskId, Map<String, List<String>> headers, Class<RT> resultType) {
        return DataMoverClient.toApiTask(DataMoverClient.found(() -> dataMover.dm.task(taskId)));
    }

    @Override
    public ApiTask<?> get(UUID taskId, Map<String, List<String>> headers) {
        return get(taskId, headers, Object.class);
    }

    /** The tasks of the given ids the data mover knows, in its order. */
    @Override
    public List<? extends ApiTask<?>> pollTasks(List<UUID> taskIds, Map<String, List<String>> headers) {
        return dataMover.dm.tasks().stream()
                .filter(t -> taskIds.contains(t.id))
                .map(DataMoverClient::toApiTask)
                .collect(Collectors.toList());
    }

    /** The stand-in's tasks end at once, so cancelling one returns it as it ended. */
    public ApiTask<?> cancelTask(UUID taskId) {
        return get(taskId, null);
    }
}
