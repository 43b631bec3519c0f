/*
 * Spring Data Pageable built from an element offset and a limit. The page number is derived from
 * them by integer division. Every navigation method returns a new request that moves the offset in
 * whole steps of the limit, so an instance never changes after construction.
 */
package com.vmware.h4.common.jpa;

import java.util.Objects;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * A page request by element offset and limit, as the API takes them, rather than by page number:
 * offset 30 with limit 20 reads elements 30 to 49. A null sort means unsorted.
 */
public class SimplePageRequest implements Pageable {
    private final int limit;
    private final long offset;
    private final Sort sort;

    public SimplePageRequest(int limit, long offset, Sort sort) {
        // A limit of at least 1 also keeps getPageNumber from dividing by zero.
        if (limit < 1) {
            throw new IllegalArgumentException("Limit must be at least 1");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must not be negative");
        }
        this.limit = limit;
        this.offset = offset;
        // Null is replaced by Sort.unsorted() here, so getSort, equals and hashCode never see a
        // null sort.
        this.sort = sort == null ? Sort.unsorted() : sort;
    }

    @Override
    public int getPageNumber() {
        // Rounds down when the offset is not a multiple of the limit. For example, offset 45 with
        // limit 20 gives page 2, though page 2 would start at 40.
        return (int) (offset / limit);
    }

    @Override
    public int getPageSize() {
        return limit;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public Sort getSort() {
        return sort;
    }

    @Override
    public Pageable next() {
        // Steps forward one full page. For example, offset 30 with limit 20 gives offset 50.
        return new SimplePageRequest(limit, offset + limit, sort);
    }

    @Override
    public Pageable previousOrFirst() {
        // Clamps at zero. For example, offset 10 with limit 20 goes back to 0, not to -10, which
        // the constructor would reject.
        return hasPrevious() ? new SimplePageRequest(limit, Math.max(0, offset - limit), sort) : first();
    }

    @Override
    public Pageable first() {
        return new SimplePageRequest(limit, 0, sort);
    }

    @Override
    public Pageable withPage(int pageNumber) {
        // Widening to long before multiplying keeps large page numbers from overflowing int. A
        // negative pageNumber gives a negative offset, which the constructor rejects.
        return new SimplePageRequest(limit, (long) pageNumber * limit, sort);
    }

    @Override
    public boolean hasPrevious() {
        return offset > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimplePageRequest)) {
            return false;
        }
        SimplePageRequest that = (SimplePageRequest) o;
        // Sort is compared directly because the constructor never stores a null.
        return limit == that.limit && offset == that.offset && sort.equals(that.sort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(limit, offset, sort);
    }

    @Override
    public String toString() {
        return "SimplePageRequest{limit=" + limit + ", offset=" + offset + ", sort=" + sort + '}';
    }
}
