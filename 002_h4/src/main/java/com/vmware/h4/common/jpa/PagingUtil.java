package com.vmware.h4.common.jpa;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Utility class for JPA paging.
 */
public class PagingUtil {

    /**
     * maxPageLimit is both the cap on a user limit and the default when none is given.
     */
    public PagingUtil(int maxPageLimit) {
        this.maxPageLimit = maxPageLimit;
    }

    /**
     * Processes a database query result (jpa page) and converts it to a {@link QueryResult}
     * to be returned by the SPAF service layer API.
     *
     * @param dbResult database query result
     * @param limit optional limit supplied by the user, could be different from the limit in dbResult
     * @param offset optional offset supplied by the user, could be different from the offset in dbResult
     * @param converter function that converts each element of the db result to an element in the service layer result
     *
     * @return a QueryResult suitable for the SPAF service layer API
     */
    public <E, C> QueryResult<C> process(Page<? extends E> dbResult, Optional<Integer> limit,
                                         Optional<Integer> offset, Function<? super E, ? extends C> converter) {
        // Only the current page is converted; the total comes from the page's element count.
        List<C> convertedResult = dbResult.getContent().stream().<C>map(converter::apply).collect(Collectors.toList());
        // Offset and limit are re-derived from user input with the same rules as limitAndOffset,
        // so the echoed limit is the clamped one and invalid input throws here too.
        return new QueryResult<>(convertedResult, dbResult.getTotalElements(), offset(offset), limit(limit));
    }

    public Pageable limitAndOffset(Optional<Integer> userLimit, Optional<Integer> userOffset) {
        return limitAndOffset(userLimit, userOffset, null);
    }

    /**
     * Converts a user-supplied limit/offset to a jpa {@link Pageable}
     * to be consumed by the db layer.
     *
     * @param userLimit limit
     * @param userOffset offset
     * @param sort sort
     *
     * @return a jpa page request
     */
    public Pageable limitAndOffset(Optional<Integer> userLimit, Optional<Integer> userOffset, Sort sort) {
        return new SimplePageRequest(limit(userLimit), offset(userOffset), sort);
    }

    /**
     * Converts an optional, user-supplied limit to an absolute limit.
     *
     * @param userLimit user-supplied limit
     *
     * @return absolute limit, if the user-supplied one
     *         >{@link PagingUtil#maxPageLimit}, then the absolute one is {@link PagingUtil#maxPageLimit},
     *         otherwise the absolute one is the one supplied by the user; without a user-supplied limit
     *         it is {@link PagingUtil#maxPageLimit}
     */
    public int limit(Optional<Integer> userLimit) {
        if (userLimit.isPresent()) {
            int limit = userLimit.get();
            // Zero or negative limits are rejected. With maxPageLimit 100: 250 gives 100, 20 gives
            // 20, and absent gives 100.
            if (limit <= 0) {
                throw new BadUserInput("limit", "" + userLimit.get());
            }
            return limit > maxPageLimit ? maxPageLimit : limit;
        } else {
            return maxPageLimit;
        }
    }

    /**
     * Converts an optional, user-supplied offset to an absolute offset.
     *
     * @param userOffset user-supplied offset
     *
     * @return absolute offset, which is either the user-supplied one or 0
     */
    public int offset(Optional<Integer> userOffset) {
        if(userOffset.isPresent()) {
            // Zero is accepted; only negative offsets throw.
            if(userOffset.get() >= 0) {
                return userOffset.get();
            }
            throw new BadUserInput("offset", "" + userOffset.get());
        }
        else {
            return DEFAULT_OFFSET;
        }
    }

    /**
     * Queries the storage layer in batches. Performs the query once on
     * successive sublists (batches).
     * This method should to be used to avoid large IN clauses in a
     * database query.
     *
     * @param elements elements that should end in the IN clause
     * @param inClausePageLimit page limit of the IN clause. A single query
     *                          is run per {@param inClausePageLimit}
     *                          elements
     * @param query database query supplied by the caller
     */
    public <T> void pagedInClause(Collection<T> elements, int inClausePageLimit, Consumer<List<T>> query) {
        // Batch results are discarded, and the aggregator always returns null.
        pagedInClause(elements, inClausePageLimit, r -> {query.accept(r); return null;}, r -> null);
    }

    /**
     * Queries the storage layer in batches. Performs the query once on
     * successive sublists (batches) and returns the union of the results.
     * This method should to be used to avoid large IN clauses in a
     * database query.
     * The caller-supplied query returns a collection of elements of type
     * {@code R}, which will be aggregated via the caller-supplied Collector.
     *
     * @param elements elements that should end in the IN clause
     * @param inClausePageLimit page limit of the IN clause. A single query
     *                          is run per {@param inClausePageLimit}
     *                          elements
     * @param query database query supplied by the caller
     * @param collector aggregating collector
     */
    public <T, R, CR> CR pagedInClause(
            Collection<T> elements,
            int inClausePageLimit,
            Function<List<T>, Collection<R>> query,
            Collector<R, ?, CR> collector) {
        // Each batch's collection is flattened before collecting. Duplicates across batches
        // survive unless the collector removes them, for example a set collector.
        return pagedInClause(elements, inClausePageLimit, query,
                intermediateResults -> intermediateResults.stream().flatMap(Collection::stream)
                        .collect(collector));
    }

    /**
     * Queries the storage layer in batches. Performs the query once on
     * successive sublists (batches) of size {@param inClausePageLimit}
     * and aggregates the intermediate results.
     * This method should be used to avoid large IN clauses (longer that
     * {@param inClausePageLimit} in a database query.
     *
     * @param elements collection of elements that should end up in an IN clause
     *                 eventually, but is split in multiple queries to avoid
     *                 having large IN clauses (>{@param inClausePageLimit})
     * @param inClausePageLimit page limit of the IN clause. A single query
     *                          is run per {@param inClausePageLimit}
     *                          elements
     * @param query database query supplied by the caller, its input will be a collection of at most
     *              {@param inClausePageLimit} elements
     * @param aggregator function that converts intermediate results to an aggregated one
     *
     * @return aggregated intermediate results, it could be a simple union
     * of intermediate results, or {@code AR} may be a list, and the method returns the flatMap of the list elements
     *
     */
    public <T, R, AR> AR pagedInClause(
            Collection<T> elements,
            int inClausePageLimit,
            Function<List<T>, R> query,
            Function<List<R>, AR> aggregator
    ) {
        // A null collection is treated as empty. The copy gives indexed subList access in the
        // collection's iteration order.
        final List<T> elementsList = (elements == null) ? List.of() : new ArrayList<>(elements);
        List<R> intermediateResults = new ArrayList<>();
        // With no elements the query is never called, and the aggregator receives an empty list.
        if (!elementsList.isEmpty()) {
            // Runs size/limit + 1 pages. With 250 elements and limit 100: 0-100, 100-200, 200-250.
            // inClausePageLimit must be positive; zero divides by zero on non-empty input.
            for (
                    int page = 0;
                    page <= elementsList.size() / inClausePageLimit;
                    page++
            ) {
                int startIdx = page * inClausePageLimit;
                // Skips the extra empty page when size is an exact multiple, for example page 2
                // with 200 elements and limit 100.
                if (startIdx < elementsList.size()) {
                    int endIdx = Math.min((page + 1) * inClausePageLimit, elementsList.size());
                    // The query gets a view backed by the internal copy, not the caller's
                    // collection.
                    R intermediateResult = query.apply(elementsList.subList(
                            startIdx,
                            endIdx
                    ));
                    // Results are kept in batch order for the aggregator.
                    intermediateResults.add(intermediateResult);
                }
            }
        }
        return aggregator.apply(intermediateResults);
    }

    public static final int DEFAULT_OFFSET = 0;
    public final int maxPageLimit;
}
