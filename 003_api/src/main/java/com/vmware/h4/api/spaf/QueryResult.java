package com.vmware.h4.api.spaf;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * One page of a list query: the items of the page, the total number of items that match, and the
 * offset and limit the page was taken with.
 */
public class QueryResult<T> {

    public final List<T> items;
    public final long total;
    public final int offset;
    public final int limit;

    @JsonCreator
    public QueryResult(@JsonProperty("items") List<T> items, @JsonProperty("total") long total,
            @JsonProperty("offset") int offset, @JsonProperty("limit") int limit) {
        this.items = items;
        this.total = total;
        this.offset = offset;
        this.limit = limit;
    }

    /** The same page with each item mapped. */
    public <R> QueryResult<R> mapItems(Function<? super T, ? extends R> mapper) {
        return new QueryResult<>(items.stream().<R>map(mapper).collect(Collectors.toList()), total, offset, limit);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryResult<?> that = (QueryResult<?>) o;
        return total == that.total && offset == that.offset && limit == that.limit
                && Objects.equals(items, that.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, total, offset, limit);
    }
}
