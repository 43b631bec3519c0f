/*
 * Holds the REST paths of the dm-replications resource: the collection, bulk retrieval, a summary,
 * replicator sync, and per-replication paths for sync, migrate and cleanup-sync.
 */
package com.vmware.h4.manager.client.h4dm;

public class DmReplicationConstants {
    public static final String DM_REPLICATIONS = "/dm-replications";
    public static final String DM_REPLICATIONS_BULK_RETRIEVE = "/dm-replications/bulk-retrieve";
    /**
     * The {replicationId} placeholder stays in the string and must be filled in before a request
     * is sent.
     */
    public static final String DM_REPLICATION_BY_ID = "/dm-replications/{replicationId}";
    public static final String DM_REPLICATION_BY_ID_SYNC = "/dm-replications/{replicationId}/sync";
    public static final String DM_REPLICATION_BY_ID_MIGRATE = "/dm-replications/{replicationId}/migrate";
    public static final String DM_REPLICATION_BY_ID_CLEANUP_SYNC = "/dm-replications/{replicationId}/cleanup-sync";
    public static final String DM_REPLICATIONS_SUMMARY = "/dm-replications/summary";
    public static final String DM_REPLICATIONS_REPLICATOR_SYNC = "/dm-replications/replicator-sync";
}
