/*
 * Holds an optional source site id and destination site id on top of the limit and offset paging
 * kept by PagingQuery. Each with-method builds a fresh query through the four-argument constructor
 * and copies the other three values, so a query can be narrowed step by step. For example, new
 * DmReplicationQuery().withSourceSite("a").withLimit(10) gives source a, no destination, limit 10
 * and no offset.
 */
package com.vmware.h4.manager.api.h4dm.spaf;

import com.vmware.h4.api.spaf.PagingQuery;

import java.util.Objects;
import java.util.Optional;

public class DmReplicationQuery extends PagingQuery {
    public final Optional<String> sourceSite;
    public final Optional<String> destinationSite;

    
    /**
     * Starts with every value empty, meaning no site filter and no paging bounds set.
     */
    public DmReplicationQuery() {
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Ctor.
     *
     * @param sourceSite
     *     The on-premises's site id of the source infrastructure (VC)
     * @param destinationSite
     *     The on-premises's site id of the destination infrastructure (VC)
     * @param limit
     *     Limit the number of items to be shown
     * @param offset
     *     First item on a page
     */
    public DmReplicationQuery(Optional<String> sourceSite,
        Optional<String> destinationSite,
        Optional<Integer> limit,
        Optional<Integer> offset) {
        super(limit, offset);
        this.sourceSite = sourceSite;
        this.destinationSite = destinationSite;
    }

    /**
     * Optional.of throws NullPointerException for a null id, so this method cannot set a filter to
     * null.
     */
    public DmReplicationQuery withSourceSite(String sourceSite) {
        return new DmReplicationQuery(Optional.of(sourceSite), destinationSite, limit, offset);
    }

    public DmReplicationQuery withDestinationSite(String destinationSite) {
        return new DmReplicationQuery(sourceSite, Optional.of(destinationSite), limit, offset);
    }

    @Override
    public DmReplicationQuery withLimit(int limit) {
        return new DmReplicationQuery(sourceSite, destinationSite, Optional.of(limit), offset);
    }

    @Override
    public DmReplicationQuery withOffset(int offset) {
        return new DmReplicationQuery(sourceSite, destinationSite, limit, Optional.of(offset));
    }

    /**
     * Uses getClass, so an instance of a subclass never equals a DmReplicationQuery. The paging
     * part is compared by PagingQuery.equals before the two site filters are checked.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        DmReplicationQuery that = (DmReplicationQuery) o;
        return Objects.equals(sourceSite, that.sourceSite) &&
            Objects.equals(destinationSite, that.destinationSite);
    }

    @Override
    public int hashCode() {
        // Mixes in the superclass hash, so queries that equals treats as equal, including their
        // paging, also get equal hashes.
        return Objects.hash(super.hashCode(), sourceSite, destinationSite);
    }

    @Override
    public String toString() {
        return "DmReplicationQuery{" +
            "sourceSite=" + sourceSite +
            ", destinationSite=" + destinationSite +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
    }
}
