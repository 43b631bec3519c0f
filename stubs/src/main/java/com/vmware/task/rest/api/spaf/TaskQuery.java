// Stand-in for the task library's TaskQuery: filters, sorting and paging of a task list query (GET /tasks).
package com.vmware.task.rest.api.spaf;

import com.vmware.h4.api.spaf.PagingQuery;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.jobengine.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class TaskQuery extends PagingQuery {

    /** The fields a task list can be sorted by. */
    public static final Set<String> SUPPORTED_SORTING_FIELDS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("user", "state", "startTime", "endTime", "resourceId", "resourceName")));

    public final Optional<List<UUID>> ids;
    public final Optional<String> user;
    public final Optional<Task.State> state;
    public final Optional<Long> startTimeBefore;
    public final Optional<Long> startTimeAfter;
    public final Optional<Long> endTimeBefore;
    public final Optional<Long> endTimeAfter;
    public final Optional<String> type;
    public final Optional<String> resourceId;
    public final Optional<String> resourceName;
    public final Optional<List<String>> resourceType;
    public final Optional<List<SortingInfo>> sort;

    public TaskQuery() {
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public TaskQuery(Optional<List<UUID>> ids, Optional<String> user, Optional<Task.State> state,
                     Optional<Long> startTimeBefore, Optional<Long> startTimeAfter, Optional<Long> endTimeBefore,
                     Optional<Long> endTimeAfter, Optional<String> type, Optional<String> resourceId,
                     Optional<String> resourceName, Optional<List<String>> resourceType,
                     Optional<List<SortingInfo>> sort, Optional<Integer> limit, Optional<Integer> offset) {
        super(limit, offset);
        this.ids = ids;
        this.user = user;
        this.state = state;
        this.startTimeBefore = startTimeBefore;
        this.startTimeAfter = startTimeAfter;
        this.endTimeBefore = endTimeBefore;
        this.endTimeAfter = endTimeAfter;
        this.type = type;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.resourceType = resourceType;
        this.sort = sort;
    }

    public TaskQuery withIds(List<UUID> ids) {
        return new TaskQuery(Optional.of(ids), user, state, startTimeBefore, startTimeAfter, endTimeBefore,
                endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit, offset);
    }

    public TaskQuery withUser(String user) {
        return new TaskQuery(ids, Optional.of(user), state, startTimeBefore, startTimeAfter, endTimeBefore,
                endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit, offset);
    }

    public TaskQuery withState(Task.State state) {
        return new TaskQuery(ids, user, Optional.of(state), startTimeBefore, startTimeAfter, endTimeBefore,
                endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit, offset);
    }

    public TaskQuery withStartTimeBefore(long startTimeBefore) {
        return new TaskQuery(ids, user, state, Optional.of(startTimeBefore), startTimeAfter, endTimeBefore,
                endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit, offset);
    }

    public TaskQuery withStartTimeAfter(long startTimeAfter) {
        return new TaskQuery(ids, user, state, startTimeBefore, Optional.of(startTimeAfter), endTimeBefore,
                endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit, offset);
    }

    public TaskQuery withEndTimeBefore(long endTimeBefore) {
        return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, Optional.of(endTimeBefore),
                endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit, offset);
    }

    public TaskQuery withEndTimeAfter(long endTimeAfter) {
        return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
                Optional.of(endTimeAfter), type, resourceId, resourceName, resourceType, sort, limit, offset);
    }

    public TaskQuery withType(String type) {
        return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                Optional.of(type), resourceId, resourceName, resourceType, sort, limit, offset);
    }

    public TaskQuery withResourceId(String resourceId) {
        return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter, type,
                Optional.of(resourceId), resourceName, resourceType, sort, limit, offset);
    }

    public TaskQuery withResourceName(String resourceName) {
        return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter, type,
                resourceId, Optional.of(resourceName), resourceType, sort, limit, offset);
    }

    public TaskQuery withResourceType(String resourceType) {
        return withResourceTypes(Arrays.asList(resourceType));
    }

    public TaskQuery withResourceTypes(List<String> resourceType) {
        return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter, type,
                resourceId, resourceName, Optional.of(resourceType), sort, limit, offset);
    }

    public TaskQuery withSort(List<SortingInfo> sort) {
        return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter, type,
                resourceId, resourceName, resourceType, Optional.of(sort), limit, offset);
    }

    public TaskQuery sortByUser(SortingInfo.Direction direction) {
        return withSort(withSortInfo("user", direction, sort));
    }

    public TaskQuery sortByState(SortingInfo.Direction direction) {
        return withSort(withSortInfo("state", direction, sort));
    }

    public TaskQuery sortByStartTime(SortingInfo.Direction direction) {
        return withSort(withSortInfo("startTime", direction, sort));
    }

    public TaskQuery sortByEndTime(SortingInfo.Direction direction) {
        return withSort(withSortInfo("endTime", direction, sort));
    }

    public TaskQuery withLimit(int limit) {
        return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter, type,
                resourceId, resourceName, resourceType, sort, Optional.of(limit), offset);
    }

    public TaskQuery withOffset(int offset) {
        return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter, type,
                resourceId, resourceName, resourceType, sort, limit, Optional.of(offset));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TaskQuery) || !super.equals(o)) return false;
        TaskQuery that = (TaskQuery) o;
        return ids.equals(that.ids) && user.equals(that.user) && state.equals(that.state)
                && startTimeBefore.equals(that.startTimeBefore) && startTimeAfter.equals(that.startTimeAfter)
                && endTimeBefore.equals(that.endTimeBefore) && endTimeAfter.equals(that.endTimeAfter)
                && type.equals(that.type) && resourceId.equals(that.resourceId)
                && resourceName.equals(that.resourceName) && resourceType.equals(that.resourceType)
                && sort.equals(that.sort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
                endTimeAfter, type, resourceId, resourceName, resourceType, sort);
    }

    @Override
    public String toString() {
        return "TaskQuery{ids=" + ids + ", user=" + user + ", state=" + state + ", startTimeBefore=" + startTimeBefore
                + ", startTimeAfter=" + startTimeAfter + ", endTimeBefore=" + endTimeBefore + ", endTimeAfter="
                + endTimeAfter + ", type=" + type + ", resourceId=" + resourceId + ", resourceName=" + resourceName
                + ", resourceType=" + resourceType + ", sort=" + sort + ", limit=" + limit + ", offset=" + offset + '}';
    }
}
