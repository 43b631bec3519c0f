/*
 * Describes a task listing request that extends TaskQuery with optional source organization,
 * destination organization and site filters. The constructor forwards fourteen values to TaskQuery
 * and keeps the three new ones here, so its argument order differs from the superclass: sourceOrg
 * and destinationOrg follow user, and site sits between sort and limit. Every with and sortBy
 * method returns a fresh instance that copies the other sixteen values and leaves the receiver
 * unchanged, so queries are built by chaining. Equality and hashing combine the superclass result
 * with the three added fields.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.api.spaf.TaskQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class C4TaskQuery extends TaskQuery {
    public final Optional<String> sourceOrg;
    public final Optional<String> destinationOrg;
    /**
     * Kept in this class and never passed to TaskQuery's constructor, so equals, hashCode and
     * toString below have to include it explicitly.
     */
    public final Optional<String> site;

    /**
     * Constructor with default values.
     */
    public C4TaskQuery() {
        // Seventeen empty values, one per constructor parameter, so no filter, sort or paging is
        // applied.
        this(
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
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
        );
    }

    public C4TaskQuery(
            final Optional<List<UUID>> ids,
            final Optional<String> user,
            final Optional<String> sourceOrg,
            final Optional<String> destinationOrg,
            final Optional<Task.State> state,
            final Optional<Long> startTimeBefore,
            final Optional<Long> startTimeAfter,
            final Optional<Long> endTimeBefore,
            final Optional<Long> endTimeAfter,
            final Optional<String> type,
            final Optional<String> resourceId,
            final Optional<String> resourceName,
            final Optional<List<String>> resourceType,
            final Optional<List<SortingInfo>> sort,
            final Optional<String> site,
            final Optional<Integer> limit,
            final Optional<Integer> offset) {
        // The three added filters are left out of this call and stored below.
        super(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType, sort, limit, offset);
        this.sourceOrg = sourceOrg;
        this.destinationOrg = destinationOrg;
        this.site = site;
    }

    public C4TaskQuery withSourceOrg(final String sourceOrg) {
        // Optional.of throws NullPointerException on null, so a filter cannot be cleared by
        // passing null; the same holds for withIds, withUser, withState, withType, withResourceId,
        // withResourceName, withResourceTypes, withSort and withSite.
        return new C4TaskQuery(ids, user, Optional.of(sourceOrg), destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    public C4TaskQuery withDestinationOrg(final String destinationOrg) {
        // Only the fourth argument changes; every other value, including sourceOrg, is carried
        // over from this instance.
        return new C4TaskQuery(ids, user, sourceOrg, Optional.of(destinationOrg),
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withIds(final List<UUID> ids) {
        return new C4TaskQuery(Optional.of(ids), user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withUser(final String user) {
        return new C4TaskQuery(ids, Optional.of(user), sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withState(final Task.State state) {
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                Optional.of(state), startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withStartTimeBefore(final long startTimeBefore) {
        // The primitive long is boxed, so the bound is always present once set; the before and
        // after bounds are separate fields and can both be set to form a range.
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, Optional.of(startTimeBefore), startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withStartTimeAfter(final long startTimeAfter) {
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, Optional.of(startTimeAfter), endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withEndTimeBefore(final long endTimeBefore) {
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, Optional.of(endTimeBefore), endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withEndTimeAfter(final long endTimeAfter) {
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, Optional.of(endTimeAfter),
                type, resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withType(final String type) {
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                Optional.of(type), resourceId, resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withResourceId(final String resourceId) {
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, Optional.of(resourceId), resourceName, resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withResourceName(final String resourceName) {
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, Optional.of(resourceName), resourceType,
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withResourceType(final String resourceType) {
        // Wraps the single type in a one-element fixed-size list and defers to withResourceTypes,
        // so it replaces any earlier list rather than adding to it; for example, withResourceTypes
        // of a and b followed by withResourceType of c leaves only c.
        return withResourceTypes(Arrays.asList(resourceType));
    }

    @Override
    public C4TaskQuery withResourceTypes(final List<String> resourceType) {
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, Optional.of(resourceType),
                sort, site, limit, offset);
    }

    @Override
    public C4TaskQuery withSort(final List<SortingInfo> sort) {
        // Replaces the whole sort list; the sortBy methods below route through here after building
        // their list.
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                Optional.of(sort), site, limit, offset);
    }

    @Override
    public C4TaskQuery sortByUser(final SortingInfo.Direction direction) {
        // Hands the current sort, the field name and the direction to withSortInfo and installs
        // the list it returns, so the existing sort is given as the starting point; the other
        // three sortBy methods differ only in the field name they pass.
        return withSort(withSortInfo("user", direction, sort));
    }

    @Override
    public C4TaskQuery sortByState(final SortingInfo.Direction direction) {
        return withSort(withSortInfo("state", direction, sort));
    }

    @Override
    public C4TaskQuery sortByStartTime(final SortingInfo.Direction direction) {
        return withSort(withSortInfo("startTime", direction, sort));
    }

    @Override
    public C4TaskQuery sortByEndTime(final SortingInfo.Direction direction) {
        return withSort(withSortInfo("endTime", direction, sort));
    }

    public C4TaskQuery withSite(final String site) {
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, Optional.of(site), limit, offset);
    }

    @Override
    public C4TaskQuery withLimit(final int limit) {
        // The int is boxed, so the limit is always present afterwards; no range check is made, and
        // zero or negative values are stored as given.
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, Optional.of(limit), offset);
    }

    @Override
    public C4TaskQuery withOffset(final int offset) {
        // Offset is the last constructor argument; all other values are copied unchanged.
        return new C4TaskQuery(ids, user, sourceOrg, destinationOrg,
                state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
                type, resourceId, resourceName, resourceType,
                sort, site, limit, Optional.of(offset));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets a subclass instance pass this check; the outcome then depends on
        // super.equals and the three added fields.
        if (!(o instanceof C4TaskQuery)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final C4TaskQuery that = (C4TaskQuery) o;
        return Objects.equals(sourceOrg, that.sourceOrg)
                && Objects.equals(destinationOrg, that.destinationOrg)
                && Objects.equals(site, that.site);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the three added fields so that queries equal under
        // equals hash alike.
        return Objects.hash(super.hashCode(), sourceOrg, destinationOrg, site);
    }

    @Override
    public String toString() {
        // Lists the three added fields first and then the inherited ones, with sort, limit and
        // offset last.
        return "C4TaskQuery{"
                + "sourceOrg=" + sourceOrg
                + ", destinationOrg=" + destinationOrg
                + ", site=" + site
                + ", ids=" + ids
                + ", user=" + user
                + ", state=" + state
                + ", startTimeBefore=" + startTimeBefore
                + ", startTimeAfter=" + startTimeAfter
                + ", endTimeBefore=" + endTimeBefore
                + ", endTimeAfter=" + endTimeAfter
                + ", type=" + type
                + ", resourceId=" + resourceId
                + ", resourceName=" + resourceName
                + ", resourceType=" + resourceType
                + ", sort=" + sort
                + ", limit=" + limit
                + ", offset=" + offset
                + '}';
    }
}
