/*
 * Waits for a cloud task by fetching it again and again through a CloudTaskClient, using the
 * polling loop inherited from TaskPoller. Overloads take either a result class or a full type
 * reference for the task. The short forms pass a poll interval of 100 and a timeout of 10_000 to
 * that loop.
 */
package com.vmware.h4.cloud.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.client.TaskApi;
import com.vmware.task.rest.client.TaskPoller;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public class CloudTaskPoller extends TaskPoller {

    public <RT> C4ApiTask<RT> waitForTask(CloudTaskClient client, String site, UUID taskId,
            Consumer<C4ApiTask<RT>> onFetch,
            Map<String, List<String>> headers, Class<RT> resultType, long pollInterval, long timeout) {
        // The second lambda copies each fetched task and sets its site to the site passed here,
        // replacing whatever site the fetched task held.
        return waitForTask(
                () -> client.get(taskId, headers, resultType, Optional.ofNullable(site)), t -> new C4ApiTask<RT>(
                        t.id, t.user, t.workflowInfo, t.progress, t.state,
                        t.lastUpdated, t.startTime, t.endTime, t.resultType, t.result, t.error, t.warnings, site), 
                onFetch, pollInterval, timeout);
    }

    public <RT> C4ApiTask<RT> waitForTask(CloudTaskClient client, String site, UUID taskId,
            Consumer<C4ApiTask<RT>> onFetch,
            Map<String, List<String>> headers, Class<RT> resultType) {
        // An empty or null site is sent as Optional.ofNullable(site), so null means no site
        // parameter.
        return waitForTask(client, site, taskId, onFetch, headers, resultType, 100, 10_000);
    }

    public <RT> C4ApiTask<RT> waitForTask(CloudTaskClient client, String site, UUID taskId,
            Consumer<C4ApiTask<RT>> onFetch,
            Map<String, List<String>> headers, TypeReference<C4ApiTask<RT>> resultType) {
        return waitForTask(client, site, taskId, onFetch, headers, resultType, 100, 10_000);
    }

    public <RT> C4ApiTask<RT> waitForTask(CloudTaskClient client, String site, UUID taskId,
            Consumer<C4ApiTask<RT>> onFetch,
            Map<String, List<String>> headers, TypeReference<C4ApiTask<RT>> resultType, long pollInterval,
            long timeout) {
        // Skips CloudTaskClient's result conversion: the raw RestClient reads the whole task by
        // the type reference. Function.identity() leaves the site as the server returned it.
        return waitForTask(
                () -> (C4ApiTask<RT>) client.client.get(RequestHelper.buildUri(String.format(TaskApi.TASK_BY_ID_FMT, taskId.toString()),
                        "site", Optional.ofNullable(site)).toString(), headers, resultType),
                Function.identity(), onFetch, pollInterval, timeout);
    }


}
