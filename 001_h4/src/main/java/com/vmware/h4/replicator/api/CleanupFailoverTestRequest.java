package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Request Object for a failover test cleanup.
 *
 */
public class CleanupFailoverTestRequest {
    public final String vmId;

    /**
     * vmId is not checked here. If the JSON omits it, vmId is null.
     */
    @JsonCreator
    public CleanupFailoverTestRequest(@JsonProperty("vmId") String vmId) {
        this.vmId = vmId;
    }
}
