/*
 * Builds immutable paging queries for recovery steps. Each with method returns a new query that
 * sets one of limit or offset and carries the other over from this query, leaving the receiver
 * untouched.
 */
package com.vmware.h4.common.model.recoveryplan;

import com.vmware.h4.api.spaf.PagingQuery;

import java.util.Optional;

public class RecoveryStepQuery extends PagingQuery {

   public RecoveryStepQuery() {
      this(Optional.empty(), Optional.empty());
   }

   public RecoveryStepQuery(final Optional<Integer> limit, final Optional<Integer> offset) {
      super(limit, offset);
   }

   @Override
   public RecoveryStepQuery withLimit(final int limit) {
      return new RecoveryStepQuery(Optional.of(limit), this.offset);
   }

   @Override
   public RecoveryStepQuery withOffset(final int offset) {
      return new RecoveryStepQuery(this.limit, Optional.of(offset));
   }
}
