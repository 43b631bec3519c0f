package com.vmware.h4.cloud.model.projection;

import java.util.UUID;

/**
 * Projection for VM replication destinations.
 * Contains destination organization, organization VDC ID and name, and if the destination is for template replication.
 */
public interface VmReplicationDestinationProjection {
    /**
     * Rows are identified by the manager replication ID. No cloud replication ID is included.
     */
    String getManagerReplicationId();
    UUID getDestinationVdcId();
    String getDestinationVdcName();
    String getDestinationOrg();
    boolean getIsTemplate();
}
