package com.vmware.h4.manager.api.report;

import com.vmware.h4.manager.api.spaf.PeerQuery;

import java.util.Optional;

/**
 * A paging query with an optional site. Each with-method returns a new query and leaves this one
 * unchanged.
 */
public class RpoViolationsQuery extends PeerQuery {
    /**
     * Constructs a new {@link RpoViolationsQuery}
     *
     * @param site The local site ID
     * @param limit The limit for the number of returned objects
     * @param offset The position from which return objects
     */
    public RpoViolationsQuery(Optional<String> site, Optional<Integer> limit, Optional<Integer> offset) {
        super(site, limit, offset);
    }

    @Override
    public RpoViolationsQuery withLimit(int limit) {
        // Optional.of throws on null, but an int argument is never null. The site and offset carry
        // over unchanged.
        return new RpoViolationsQuery(site, Optional.of(limit), offset);
    }

    @Override
    public RpoViolationsQuery withOffset(int offset) {
        return new RpoViolationsQuery(site, limit, Optional.of(offset));
    }
}
