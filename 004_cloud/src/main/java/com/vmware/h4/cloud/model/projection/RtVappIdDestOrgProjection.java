package com.vmware.h4.cloud.model.projection;

/**
 * Projections for VM replication containing VAPP ID and destination organization.
 */
public interface RtVappIdDestOrgProjection {
    /**
     * Only these two values are fetched, not the whole replication.
     */
    String getRtVappId();
    String getDestOrg();
}
