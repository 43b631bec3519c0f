/*
 * Immutable value holding a replication id, an optional vApp replication id, migration and C2V
 * flags, and a data engine. All five fields are public and final. equals and hashCode use every
 * field, so instances can act as set members or map keys.
 */
package com.vmware.h4.cloud.model;

import java.util.Objects;

public class ReplicationIdsAndTypes {

    public final String id;
    public final String vappReplicationId;
    public final boolean isMigration;
    public final boolean isC2V;
    public final DataEngine dataEngine;

    public ReplicationIdsAndTypes(
            String id,
            String vappReplicationId,
            boolean isMigration,
            boolean isC2V,
            DataEngine dataEngine
    ) {
        this.id = id;
        this.vappReplicationId = vappReplicationId;
        this.isMigration = isMigration;
        this.isC2V = isC2V;
        this.dataEngine = dataEngine;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationIdsAndTypes that = (ReplicationIdsAndTypes) o;
        // Strings are compared with Objects.equals, so two null ids count as equal. The enum is
        // compared by identity, which is sufficient for enum constants.
        return isMigration == that.isMigration && isC2V == that.isC2V && Objects.equals(id, that.id) && Objects.equals(vappReplicationId, that.vappReplicationId) && dataEngine == that.dataEngine;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping equal objects in the same hash
        // bucket.
        return Objects.hash(id, vappReplicationId, isMigration, isC2V, dataEngine);
    }

    @Override
    public String toString() {
        return "ReplicationIdsAndTypes{" +
                "id='" + id + '\'' +
                ", vappReplicationId='" + vappReplicationId + '\'' +
                ", isMigration=" + isMigration +
                ", isC2V=" + isC2V +
                ", dataEngine=" + dataEngine +
                '}';
    }
}
