/*
 * Reads a destination VDC id together with a count of replications.
 */
package com.vmware.h4.cloud.model.projection;

import java.util.UUID;

public interface VmOngoingReplicationDestinationProjection {

    UUID getDestinationVdcId();
    int getReplicationsCount();
}
