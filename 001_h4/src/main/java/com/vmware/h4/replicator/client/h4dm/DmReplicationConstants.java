/*
 * Path templates for the dm-replications endpoints, each built by appending a segment to its
 * parent so that every path nests under "/dm-replications". For example,
 * DM_REPLICATION_BY_ID_SRC_SYNC_PREPARE expands to
 * "/dm-replications/{replicationId}/source/prepare-sync". The braces mark placeholders that a
 * caller must fill in.
 */
package com.vmware.h4.replicator.client.h4dm;

public class DmReplicationConstants {

    public static final String DM_REPLICATIONS = "/dm-replications";
    /**
     * Every per-replication path below starts from this one, so it carries the {replicationId}
     * placeholder.
     */
    public static final String DM_REPLICATION_BY_ID = DM_REPLICATIONS +
            "/{replicationId}";
    public static final String DM_REPLICATION_SRC = DM_REPLICATIONS + "/source";
    public static final String DM_REPLICATION_BY_ID_SRC = DM_REPLICATION_BY_ID +
            "/source";
    public static final String DM_REPLICATION_BY_ID_SRC_SYNC_PREPARE =
            DM_REPLICATION_BY_ID_SRC + "/prepare-sync";
    public static final String DM_REPLICATION_BY_ID_SRC_SYNC_CLEANUP =
            DM_REPLICATION_BY_ID_SRC + "/cleanup-sync";
    public static final String DM_REPLICATION_BY_ID_SRC_FWD_DATA =
            DM_REPLICATION_BY_ID_SRC + "/forward-data";
    public static final String DM_REPLICATION_DST = DM_REPLICATIONS +
            "/destination";
    public static final String DM_REPLICATION_BY_ID_DST = DM_REPLICATION_BY_ID
            + "/destination";
    public static final String DM_REPLICATION_BY_ID_DST_SYNC_PREPARE =
            DM_REPLICATION_BY_ID_DST + "/prepare-sync";
    public static final String DM_REPLICATION_BY_ID_DST_SYNC_CLEANUP =
            DM_REPLICATION_BY_ID_DST + "/cleanup-sync";
    /**
     * Expands to "/dm-replications/{replicationId}/destination/sync/{syncId}/mark-disks-synced",
     * which needs both the replication id and the sync id.
     */
    public static final String DM_REPLICATION_BY_ID_DST_MARK_DISKS_SYNCED =
            DM_REPLICATION_BY_ID_DST + "/sync/{syncId}/mark-disks-synced";
    public static final String DM_REPLICATION_BY_ID_DST_PLANNED_MIGRATION =
            DM_REPLICATION_BY_ID_DST + "/migrate";
    
}
