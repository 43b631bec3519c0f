package com.vmware.h4.cloud.model.projection;

import com.vmware.h4.cloud.model.DataEngine;

/**
 * Projections for VM replications.
 * Contains replication IDs returned together with the replication type.
 */
public interface ReplicationIdsAndTypesProjection {
    String getId();
    String getVappReplicationId(); //is Null if standalone VM
    /**
     * Primitive return types mean callers never receive null for these flags.
     */
    boolean getIsMigration();
    boolean getIsC2V();
    DataEngine getDataEngine();
}
