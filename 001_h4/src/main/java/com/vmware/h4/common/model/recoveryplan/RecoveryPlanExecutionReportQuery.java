/*
 * Query for the execution reports of recovery plans. It holds optional bounds on execution start
 * and end, optional result and operation filters, an optional sort list, and the limit and offset
 * that live in PagingQuery. The no-argument constructor leaves every Optional empty. withLimit and
 * withOffset each return a new query that copies every filter and replaces only one paging value,
 * so a query can be stepped page by page without altering the original. Equality and hashing
 * combine the superclass result with the filter fields.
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

public class RecoveryPlanExecutionReportQuery extends PagingQuery {
    /**
     * Field names this query lists as sortable for executions; the unmodifiableSet wrapper makes
     * any add or remove call throw UnsupportedOperationException.
     */
    public static final Set<String> EXECUTIONS_SUPPORTED_SORTING_FIELDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("execStart", "operation")));

    /**
     * Before and after bounds on the execution start, and below on the execution end; each bound
     * stays empty when the caller gives none.
     */
    public final Optional<Long> execStartBefore;
    public final Optional<Long> execStartAfter;
    public final Optional<Long> execEndBefore;
    public final Optional<Long> execEndAfter;
    public final Optional<String> result;
    public final Optional<String> operation;
    public final Optional<List<SortingInfo>> sort;

    /**
     * Delegates to the full constructor with nine empty Optionals: the seven filters, then limit
     * and offset for PagingQuery.
     */
    public RecoveryPlanExecutionReportQuery() {
        this(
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

    public RecoveryPlanExecutionReportQuery(Optional<Long> execStartBefore,
                                            Optional<Long> execStartAfter,
                                            Optional<Long> execEndBefore,
                                            Optional<Long> execEndAfter,
                                            Optional<String> result,
                                            Optional<String> operation,
                                            Optional<List<SortingInfo>> sort,
                                            Optional<Integer> limit,
                                            Optional<Integer> offset) {
        // Java requires the super call to come first; the superclass keeps limit and offset, and
        // this class keeps only the filters.
        super(limit, offset);

        this.execStartBefore = execStartBefore;
        this.execStartAfter = execStartAfter;
        this.execEndBefore = execEndBefore;
        this.execEndAfter = execEndAfter;
        this.result = result;
        this.operation = operation;
        this.sort = sort;
    }

    @Override
    public RecoveryPlanExecutionReportQuery withLimit(int limit) {
        // Example: withLimit(50) on a query whose offset is Optional.of(100) returns a copy with
        // limit Optional.of(50) and offset still Optional.of(100); the receiver is left unchanged.
        return new RecoveryPlanExecutionReportQuery(
                execStartBefore,
                execStartAfter,
                execEndBefore,
                execEndAfter,
                result,
                operation,
                sort,
                Optional.of(limit),
                offset);
    }

    @Override
    public RecoveryPlanExecutionReportQuery withOffset(int offset) {
        // Mirror of withLimit: the filters and the inherited limit are reused, and only the offset
        // is replaced.
        return new RecoveryPlanExecutionReportQuery(
                execStartBefore,
                execStartAfter,
                execEndBefore,
                execEndAfter,
                result,
                operation,
                sort,
                limit,
                Optional.of(offset));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The inherited state is compared by PagingQuery.equals before the filters, so queries
        // with equal filters but unequal superclass state are not equal.
        if (!super.equals(o)) {
            return false;
        }

        RecoveryPlanExecutionReportQuery that = (RecoveryPlanExecutionReportQuery) o;
        return Objects.equals(execStartBefore, that.execStartBefore) &&
                Objects.equals(execStartAfter, that.execStartAfter) &&
                Objects.equals(execEndBefore, that.execEndBefore) &&
                Objects.equals(execEndAfter, that.execEndAfter) &&
                Objects.equals(result, that.result) &&
                Objects.equals(operation, that.operation) &&
                Objects.equals(sort, that.sort);
    }

    @Override
    public int hashCode() {
        // super.hashCode() is folded in with the filters, matching equals, which also consults the
        // superclass.
        return Objects.hash(super.hashCode(), execStartBefore, execStartAfter, execEndBefore, execEndAfter, result,
                operation, sort);
    }

    @Override
    public String toString() {
        return "RecoveryPlanExecutionReportQuery{" +
                "execStartBefore=" + execStartBefore +
                ",execStartAfter=" + execStartAfter +
                ", execEndBefore=" + execEndBefore +
                ", execEndAfter=" + execEndAfter +
                ", result=" + result +
                ", operation=" + operation +
                ", sort=" + sort +
                '}';
    }
}
