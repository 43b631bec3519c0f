/*
 * Extends a task query with an optional site filter, while every other filter, the sort list and
 * paging stay in the parent. Each with and sortBy method builds a fresh H4TaskQuery through the
 * fifteen-argument constructor. It copies all current values and replaces just one, so calls can
 * be chained and the receiver keeps its own values. The site lives only in this class: it is
 * handed to each new instance but never to the parent constructor. equals, hashCode and toString
 * add the site on top of the parent's fields.
 */
package com.vmware.h4.manager.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.api.spaf.TaskQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class H4TaskQuery extends TaskQuery {
    /**
     * The site.
     */
    public final Optional<String> site;

    /**
     * Constructor.
     */
    public H4TaskQuery() {
        // Starts with every filter, the sort list, site, limit and offset all empty, so a query
        // built here and narrowed by chained with calls carries only what those calls set.
        this(Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty());
    }

    /**
     * Constructor.
     * @param ids An optional list of task IDs
     * @param user An optional user filter for all tasks
     * @param state An optional lifecycle state filter for all tasks
     * @param startTimeBefore An optional start time filter for all tasks that have started before this time
     * @param startTimeAfter An optional start time filter for all tasks that have started after this time
     * @param endTimeBefore An optional end time filter for all tasks that have finished before this time
     * @param endTimeAfter An optional end time filter for all tasks that have finished after this time
     * @param type An optional type filter for all tasks
     * @param resourceId An optional resource ID filter for all tasks
     * @param resourceName An optional resource name filter for all tasks
     * @param resourceType An optional resource type filter for all tasks
     * @param sort An optional list of sorting parameters
     * @param site Site
     * @param limit The maximum number of tasks to be returned
     * @param offset The offset of the tasks to be returned
     */
    public H4TaskQuery(Optional<List<UUID>> ids,
                     Optional<String> user,
                     Optional<Task.State> state,
                     Optional<Long> startTimeBefore,
                     Optional<Long> startTimeAfter,
                     Optional<Long> endTimeBefore,
                     Optional<Long> endTimeAfter,
                     Optional<String> type,
                     Optional<String> resourceId,
                     Optional<String> resourceName,
                     Optional<List<String>> resourceType,
                     Optional<List<SortingInfo>> sort,
                     Optional<String> site,
                     Optional<Integer> limit,
                     Optional<Integer> offset) {
        // The parent receives the same values in the same order minus site, with limit and offset
        // moved up to follow sort.
        super(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
                endTimeAfter, type, resourceId, resourceName, resourceType, sort,
                limit, offset);
        // Assigned after the parent call because Java requires super to run first; being final,
        // the field can only be set in this constructor.
        this.site = site;
    }

    @Override
    public H4TaskQuery withIds(List<UUID> ids) {
        // Optional.of throws NullPointerException when ids is null; the same holds for every with
        // method here that takes a reference argument.
        return new H4TaskQuery(Optional.of(ids), user, state, startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withUser(String user) {
        return new H4TaskQuery(ids, Optional.of(user), state, startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withState(Task.State state) {
        return new H4TaskQuery(ids, user, Optional.of(state), startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withStartTimeBefore(long startTimeBefore) {
        // The primitive is boxed before wrapping, so a time filter of 0 is still a present value,
        // not an absent one.
        return new H4TaskQuery(ids, user, state, Optional.of(startTimeBefore), startTimeAfter,
                endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withStartTimeAfter(long startTimeAfter) {
        return new H4TaskQuery(ids, user, state, startTimeBefore, Optional.of(startTimeAfter),
                endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withEndTimeBefore(long endTimeBefore) {
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
                Optional.of(endTimeBefore), endTimeAfter, type, resourceId, resourceName,
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withEndTimeAfter(long endTimeAfter) {
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
                endTimeBefore, Optional.of(endTimeAfter), type, resourceId, resourceName,
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withType(String type) {
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, Optional.of(type), resourceId, resourceName,
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withResourceId(String resourceId) {
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, type, Optional.of(resourceId), resourceName,
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withResourceName(String resourceName) {
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, type, resourceId, Optional.of(resourceName),
                resourceType, sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withResourceType(String resourceType) {
        // Arrays.asList turns the single type into a one-element fixed-size list, so this replaces
        // any earlier type list rather than adding to it; for example, withResourceTypes of [a, b]
        // followed by withResourceType(c) leaves just [c].
        return withResourceTypes(Arrays.asList(resourceType));
    }

    @Override
    public H4TaskQuery withResourceTypes(List<String> resourceType) {
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                Optional.of(resourceType), sort, site, limit, offset);
    }

    @Override
    public H4TaskQuery withSort(List<SortingInfo> sort) {
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                resourceType, Optional.of(sort), site, limit, offset);
    }

    @Override
    public H4TaskQuery sortByUser(SortingInfo.Direction direction) {
        // The sort list that the parent's withSortInfo builds from the field name, direction and
        // current sort goes through withSort here, so the result is an H4TaskQuery that keeps its
        // site rather than a parent instance.
        return withSort(withSortInfo("user", direction, sort));
    }

    @Override
    public H4TaskQuery sortByState(SortingInfo.Direction direction) {
        return withSort(withSortInfo("state", direction, sort));
    }

    @Override
    public H4TaskQuery sortByStartTime(SortingInfo.Direction direction) {
        return withSort(withSortInfo("startTime", direction, sort));
    }

    @Override
    public H4TaskQuery sortByEndTime(SortingInfo.Direction direction) {
        return withSort(withSortInfo("endTime", direction, sort));
    }

    public H4TaskQuery withSite(String site) {
        // Not an override, because site has no counterpart in the parent; apart from the
        // constructor, this is the only way to set it.
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                               type, resourceId, resourceName, resourceType, sort, Optional.of(site), limit, offset);
    }

    @Override
    public H4TaskQuery withLimit(int limit) {
        // The limit is boxed and wrapped, so withLimit(0) stores Optional.of(0), which differs
        // from an absent limit.
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                resourceType, sort, site, Optional.of(limit), offset);
    }

    @Override
    public H4TaskQuery withOffset(int offset) {
        return new H4TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
                endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                resourceType, sort, site, limit, Optional.of(offset));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check accepts subclass instances here; comparing the inherited filters is
        // left to the parent's equals on the next check.
        if (!(o instanceof H4TaskQuery)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        H4TaskQuery that = (H4TaskQuery) o;
        // Compares the two Optional values, so two empty sites match, and two present sites match
        // only when their strings are equal.
        return this.site.equals(that.site);
    }

    @Override
    public int hashCode() {
        // Folds the parent's hash together with site, so queries equal under equals hash alike and
        // queries that differ only by site usually hash apart.
        return Objects.hash(super.hashCode(), site);
    }

    @Override
    public String toString() {
        // Lists site first, then the inherited fields in constructor order; Optional's own
        // toString renders each one, for example Optional.empty or Optional[5].
        return "H4TaskQuery{" +
                "site=" + site +
                ", ids=" + ids +
                ", user=" + user +
                ", state=" + state +
                ", startTimeBefore=" + startTimeBefore +
                ", startTimeAfter=" + startTimeAfter +
                ", endTimeBefore=" + endTimeBefore +
                ", endTimeAfter=" + endTimeAfter +
                ", type=" + type +
                ", resourceId=" + resourceId +
                ", resourceName=" + resourceName +
                ", resourceType=" + resourceType +
                ", sort=" + sort +
                ", limit=" + limit +
                ", offset=" + offset +
                '}';
    }
}
