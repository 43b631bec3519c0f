/*
 * Query for listing recovery plans, with optional filters on display name, description and owner,
 * an optional sort list, and the limit and offset kept by PagingQuery. The no-argument constructor
 * leaves everything empty. withLimit and withOffset each return a new query that copies the
 * filters and replaces one paging value. Equality and hashing include the superclass state as well
 * as the filters.
 */
package com.vmware.h4.common.model.recoveryplan;

import com.vmware.h4.api.spaf.PagingQuery;
import com.vmware.h4.api.spaf.SortingInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class RecoveryPlanQuery extends PagingQuery {
    /**
     * Sortable field names for plans, which are the same three names as the filters; the wrapper
     * rejects any change with UnsupportedOperationException.
     */
    public static final Set<String> PLAN_SUPPORTED_SORTING_FIELDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("displayName", "description", "owner")));

    public final Optional<String> displayName;
    public final Optional<String> description;
    public final Optional<String> owner;
    public final Optional<List<SortingInfo>> sort;

    /**
     * Six empty Optionals: four for the filters and sort, then two for limit and offset.
     */
    public RecoveryPlanQuery() {
        this(
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty());
    }

    public RecoveryPlanQuery(Optional<String> displayName,
                             Optional<String> description,
                             Optional<String> owner,
                             Optional<List<SortingInfo>> sort,
                             Optional<Integer> limit,
                             Optional<Integer> offset) {
        super(limit, offset);

        this.displayName = displayName;
        this.description = description;
        this.owner = owner;
        this.sort = sort;
    }

    @Override
    public RecoveryPlanQuery withLimit(int limit) {
        // Example: withLimit(25) keeps every filter and the current offset and sets limit to
        // Optional.of(25); the original query is not changed.
        return new RecoveryPlanQuery(displayName, description, owner, sort, Optional.of(limit), offset);
    }

    @Override
    public RecoveryPlanQuery withOffset(int offset) {
        // Same pattern as withLimit, but the inherited limit is kept and only the offset is
        // replaced.
        return new RecoveryPlanQuery(displayName, description, owner, sort, limit, Optional.of(offset));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // PagingQuery.equals judges the inherited state first; only if it agrees are the filters
        // compared.
        if (!super.equals(o)) {
            return false;
        }

        RecoveryPlanQuery that = (RecoveryPlanQuery) o;
        return Objects.equals(displayName, that.displayName) &&
                Objects.equals(description, that.description) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(sort, that.sort);
    }

    @Override
    public int hashCode() {
        // super.hashCode() is mixed in because equals also consults PagingQuery.equals.
        return Objects.hash(super.hashCode(), displayName, description, owner, sort);
    }

    @Override
    public String toString() {
        // Unlike the execution report query's toString, this one also prints the inherited limit
        // and offset fields.
        return "RecoveryPlanQuery{" +
                "displayName=" + displayName +
                ", description=" + description +
                ", owner=" + owner +
                ", limit=" + limit +
                ", offset=" + offset +
                ", sort=" + sort +
                '}';
    }
}
