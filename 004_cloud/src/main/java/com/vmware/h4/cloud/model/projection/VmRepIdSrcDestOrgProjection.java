package com.vmware.h4.cloud.model.projection;

import java.util.Date;

/**
 * Projections for VM replications.
 * Contains manager replication ID, replication ID and source and destination organizations.
 */
public interface VmRepIdSrcDestOrgProjection {
    String getId();
    String getSourceOrg();
    String getDestinationOrg();
    Date getStartTime();
    /**
     * Manager-side ID, distinct from the replication ID returned by getId.
     */
    String getManagerReplicationId();
}
