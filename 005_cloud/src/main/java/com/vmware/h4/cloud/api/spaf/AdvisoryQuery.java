/*
 * Describes an advisory listing request: an optional site, optional startedBefore and endingAfter
 * bounds, sorting and paging. Each with method builds a new instance that copies every other
 * field, so a query is built by chaining calls and the receiver is never changed. SORTING_FIELDS
 * lists priority as the one field offered for sorting.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Advisory Query.
 */
public class AdvisoryQuery extends VcloudQuery {
    public static final String PRIORITY_FIELD = "priority";

    public static final Set<String> SORTING_FIELDS;
    static {
        // Wrapped as an unmodifiable set, so callers can read the allowed sort fields, but adding
        // to it throws UnsupportedOperationException.
        final Set<String> sortingFields = new HashSet<>(Arrays.asList(PRIORITY_FIELD));
        SORTING_FIELDS = Collections.unmodifiableSet(sortingFields);
    }

    public final Optional<Long> startedBefore;
    public final Optional<Long> endingAfter;

    /**
     * Default constructor.
     */
    public AdvisoryQuery() {
        // Six empty values: no site, time bounds, sort, limit or offset.
        this(
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
        );
    }

    public AdvisoryQuery(
            final Optional<String> site,
            final Optional<Long> startedBefore,
            final Optional<Long> endingAfter,
            final Optional<List<SortingInfo>> sort,
            final Optional<Integer> limit,
            final Optional<Integer> offset) {
        super(site, sort, limit, offset);
        this.startedBefore = startedBefore;
        this.endingAfter = endingAfter;
    }

    @Override
    public AdvisoryQuery withSite(final String site) {
        // Optional.of throws NullPointerException on a null site, so this cannot be used to clear
        // the site.
        return new AdvisoryQuery(Optional.of(site), startedBefore, endingAfter, sort, limit, offset);
    }

    @Override
    public AdvisoryQuery withSort(final List<SortingInfo> sort) {
        // Unlike the other with methods here, ofNullable lets a null list reset the sort to empty
        // instead of throwing.
        return new AdvisoryQuery(site, startedBefore, endingAfter, Optional.ofNullable(sort), limit, offset);
    }

    @Override
    public AdvisoryQuery withLimit(final int limit) {
        // The int is boxed, so the limit is always present afterwards; no range check is made, and
        // zero or negative values are stored as given.
        return new AdvisoryQuery(site, startedBefore, endingAfter, sort, Optional.of(limit), offset);
    }

    @Override
    public AdvisoryQuery withOffset(final int offset) {
        return new AdvisoryQuery(site, startedBefore, endingAfter, sort, limit, Optional.of(offset));
    }

    @Override
    public String toString() {
        return "AdvisoryQuery{"
                + "startedBefore=" + startedBefore
                + ", endingAfter=" + endingAfter
                + ", site=" + site
                + ", sort=" + sort
                + ", limit=" + limit
                + ", offset=" + offset
                + '}';
    }
}
