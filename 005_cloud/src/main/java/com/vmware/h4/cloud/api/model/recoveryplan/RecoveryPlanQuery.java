/*
 * Immutable paging query for listing recovery plans, adding optional filters on name, description
 * and owner to the limit and offset held by PagingQuery. Each with-method returns a new instance
 * that copies the filters and replaces one paging value, leaving the original untouched.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

import com.vmware.h4.api.spaf.PagingQuery;

import java.util.Objects;
import java.util.Optional;

public class RecoveryPlanQuery extends PagingQuery {
    public final Optional<String> displayName;
    public final Optional<String> description;
    public final Optional<String> owner;

    /**
     * All five values are empty, meaning no filter and no explicit paging.
     */
    public RecoveryPlanQuery() {
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    public RecoveryPlanQuery(final Optional<String> displayName,
                             final Optional<String> description,
                             final Optional<String> owner,
                             final Optional<Integer> limit,
                             final Optional<Integer> offset) {
        // The paging values go to the superclass, which exposes them as the limit and offset
        // fields that the with-methods and toString read.
        super(limit, offset);
        this.displayName = displayName;
        this.description = description;
        this.owner = owner;
    }

    @Override
    public RecoveryPlanQuery withLimit(final int limit) {
        // Example: new RecoveryPlanQuery().withLimit(20) keeps every filter and the offset empty
        // and sets only limit to Optional.of(20).
        return new RecoveryPlanQuery(this.displayName, this.description, this.owner, Optional.of(limit), this.offset);
    }

    @Override
    public RecoveryPlanQuery withOffset(final int offset) {
        return new RecoveryPlanQuery(this.displayName, this.description, this.owner, this.limit, Optional.of(offset));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass comparison is included so that queries differing only in limit or offset
        // are not equal.
        if (!super.equals(o)) return false;
        final RecoveryPlanQuery that = (RecoveryPlanQuery) o;
        return Objects.equals(displayName, that.displayName) &&
                Objects.equals(description, that.description) &&
                Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        // Folds in the superclass hash, matching the superclass check in equals.
        return Objects.hash(super.hashCode(), displayName, description, owner);
    }

    @Override
    public String toString() {
        return "RecoveryPlanQuery{" +
                "displayName=" + displayName +
                ", description=" + description +
                ", owner=" + owner +
                ", limit=" + limit +
                ", offset=" + offset +
                '}';
    }
}
