package com.vmware.h4.recoveryplan.jpa;

import java.util.UUID;

/**
 * Projection for retrieving replications encoded in recovery step entities.
 */
public interface RecoveryStepReplicationProjection {
    /**
     * Getter names must match the aliases of the query that fills this projection.
     */
    UUID getStepId();
    String getReplicationId();
    String getResourceName();
}
