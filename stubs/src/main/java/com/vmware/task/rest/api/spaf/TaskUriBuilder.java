// Stand-in for the task library's TaskUriBuilder: the query parameters of a task list query, paging first.
package com.vmware.task.rest.api.spaf;

import com.vmware.h4.api.spaf.PagingUriBuilder;
import com.vmware.h4.api.spaf.SortingUriBuilder;
import com.vmware.rest.client.util.RequestHelper;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;

public class TaskUriBuilder {

    private final PagingUriBuilder pagingUriBuilder = new PagingUriBuilder();

    /** A modifiable list: limit, offset, then each present filter, then sort. */
    public List<NameValuePair> buildPairs(TaskQuery query) {
        List<NameValuePair> pairs = pagingUriBuilder.buildPagingPairs(query);
        query.ids.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("ids",
                v.stream().map(UUID::toString).collect(Collectors.joining(",")))));
        query.user.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("user", v)));
        query.state.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("state", v.name())));
        query.startTimeBefore.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("startTimeBefore", v)));
        query.startTimeAfter.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("startTimeAfter", v)));
        query.endTimeBefore.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("endTimeBefore", v)));
        query.endTimeAfter.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("endTimeAfter", v)));
        query.type.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("type", v)));
        query.resourceId.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("resourceId", v)));
        query.resourceName.ifPresent(v -> pairs.add(RequestHelper.buildNameValuePair("resourceName", v)));
        query.resourceType.ifPresent(v -> v.forEach(t -> pairs.add(RequestHelper.buildNameValuePair("resourceType", t))));
        pairs.addAll(SortingUriBuilder.buildSorting(query.sort));
        return pairs;
    }
}
