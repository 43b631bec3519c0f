/*
 * Paging-only query for listing recovery steps; it adds no filters, and each with-method returns a
 * new instance with one paging value replaced.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

import com.vmware.h4.api.spaf.PagingQuery;

import java.util.Optional;

public class RecoveryStepQuery extends PagingQuery {

    public RecoveryStepQuery() {
        this(Optional.empty(), Optional.empty());
    }

    public RecoveryStepQuery(final Optional<Integer> limit,
                             final Optional<Integer> offset) {
        super(limit, offset);
    }

    @Override
    public RecoveryStepQuery withLimit(final int limit) {
        // Keeps the current offset, so withLimit(10) on an empty query gives limit 10 and no
        // offset.
        return new RecoveryStepQuery(Optional.of(limit), this.offset);
    }

    @Override
    public RecoveryStepQuery withOffset(final int offset) {
        return new RecoveryStepQuery(this.limit, Optional.of(offset));
    }
}
