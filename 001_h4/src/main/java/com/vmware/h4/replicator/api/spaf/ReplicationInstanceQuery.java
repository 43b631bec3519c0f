/*
 * Paging query for the point-in-time instances of one replication. Each with-method builds a new
 * query that copies the other two values and replaces one, so refining a query never changes the
 * one it came from. Equality and hashing add the replication id to what PagingQuery already
 * compares.
 */
package com.vmware.h4.replicator.api.spaf;

import com.vmware.h4.api.spaf.PagingQuery;

import java.util.Objects;
import java.util.Optional;

/**
 * Paging over the point-in-time instances of one replication.
 */
public class ReplicationInstanceQuery extends PagingQuery {

    public final String replicationId;

    /**
     * Limit and offset both start as empty Optionals here. Only the with-methods or the full
     * constructor can set them.
     */
    public ReplicationInstanceQuery(String replicationId) {
        this(replicationId, Optional.empty(), Optional.empty());
    }

    public ReplicationInstanceQuery(String replicationId, Optional<Integer> limit, Optional<Integer> offset) {
        super(limit, offset);
        this.replicationId = replicationId;
    }

    public ReplicationInstanceQuery withReplicationId(String replicationId) {
        return new ReplicationInstanceQuery(replicationId, limit, offset);
    }

    /**
     * Optional.of always yields a present limit. Once set, the with-methods cannot clear it; only
     * the full constructor can build a query with an empty limit again.
     */
    public ReplicationInstanceQuery withLimit(int limit) {
        return new ReplicationInstanceQuery(replicationId, Optional.of(limit), offset);
    }

    public ReplicationInstanceQuery withOffset(int offset) {
        return new ReplicationInstanceQuery(replicationId, limit, Optional.of(offset));
    }

    @Override
    public boolean equals(Object o) {
        // Limit and offset are compared by PagingQuery.equals first. The replication id is
        // compared only when those match.
        if (!super.equals(o)) return false;
        return Objects.equals(replicationId, ((ReplicationInstanceQuery) o).replicationId);
    }

    @Override
    public int hashCode() {
        // The paging hash is mixed with the id, so queries equal on both parts also hash alike.
        return Objects.hash(super.hashCode(), replicationId);
    }

    @Override
    public String toString() {
        return "ReplicationInstanceQuery{replicationId='" + replicationId + "', limit=" + limit + ", offset=" + offset + '}';
    }
}
