/*
 * Waits for a manager task to finish by handing a fetch function, a post-fetch transform, a
 * callback and timing values to the inherited TaskPoller.waitForTask. Two overloads fetch through
 * ManagerTaskClient.get with a result class and stamp the given site onto each fetched task. The
 * other two fetch the task path through the underlying ManagerClient with a TypeReference and pass
 * the task through as is. The short overloads use 100 and 10000 as the poll interval and timeout.
 */
package com.vmware.h4.manager.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.client.TaskApi;
import com.vmware.task.rest.client.TaskPoller;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public class ManagerTaskPoller extends TaskPoller {
    public <RT> H4ApiTask<RT> waitForTask(ManagerTaskClient client,
                                          String site,
                                          UUID taskId,
                                          Consumer<H4ApiTask<RT>> onFetch,
                                          Map<String, List<String>> headers,
                                          Class<RT> resultType,
                                          long pollInterval,
                                          long timeout) {
        return waitForTask(
                () -> client.get(taskId, headers, Optional.ofNullable(site), resultType),
                t -> new H4ApiTask<>(t.id, t.user, t.workflowInfo, t.progress, t.state, t.lastUpdated, t.startTime, t.endTime,
                        t.resultType, t.result, t.error, t.warnings, site),
                onFetch, pollInterval, timeout);
    }

    public <RT> H4ApiTask<RT> waitForTask(ManagerTaskClient client, String site, UUID taskId, Consumer<H4ApiTask<RT>> onFetch,
                                          Map<String, List<String>> headers, Class<RT> resultType) {
        return waitForTask(client, site, taskId, onFetch, headers, resultType, 100, 10 * 1000);
    }

    public <RT> H4ApiTask<RT> waitForTask(ManagerTaskClient client, String site, UUID taskId, Consumer<H4ApiTask<RT>> onFetch,
                                          Map<String, List<String>> headers, TypeReference<H4ApiTask<RT>> resultType, long pollInterval, long timeout) {
        return waitForTask(
                () -> client.client.get(RequestHelper.buildUri(String.format(TaskApi.TASK_BY_ID_FMT, taskId.toString()),
                        "site", Optional.ofNullable(site)).toString(), headers, resultType),
                Function.identity(),
                onFetch, pollInterval, timeout);
    }

    public <RT> H4ApiTask<RT> waitForTask(ManagerTaskClient client, String site, UUID taskId, Consumer<H4ApiTask<RT>> onFetch,
                                          Map<String, List<String>> headers, TypeReference<H4ApiTask<RT>> resultType) {
        return waitForTask(client, site, taskId, onFetch, headers, resultType, 100, 10 * 1000);
    }
}
