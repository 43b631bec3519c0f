package com.vmware.h4.api.spaf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Base of the list queries: the optional page size (limit) and the optional index of the first item
 * (offset).
 */
public class PagingQuery {

    public final Optional<Integer> limit;
    public final Optional<Integer> offset;

    public PagingQuery() {
        this(Optional.empty(), Optional.empty());
    }

    public PagingQuery(Optional<Integer> limit, Optional<Integer> offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public PagingQuery withLimit(int limit) {
        return new PagingQuery(Optional.of(limit), offset);
    }

    public PagingQuery withOffset(int offset) {
        return new PagingQuery(limit, Optional.of(offset));
    }

    /**
     * The current sort directives followed by the given field and direction.
     */
    protected static List<SortingInfo> withSortInfo(String field, SortingInfo.Direction direction,
            Optional<List<SortingInfo>> sort) {
        List<SortingInfo> result = new ArrayList<>(sort.orElseGet(ArrayList::new));
        result.add(new SortingInfo(field, direction));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PagingQuery that = (PagingQuery) o;
        return Objects.equals(limit, that.limit) && Objects.equals(offset, that.offset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(limit, offset);
    }
}
