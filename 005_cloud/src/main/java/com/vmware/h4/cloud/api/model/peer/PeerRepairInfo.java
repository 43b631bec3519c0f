/*
 * Holds a single management endpoint string, set once by Jackson; without equals or hashCode,
 * instances compare by identity.
 */
package com.vmware.h4.cloud.api.model.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PeerRepairInfo {
    public final String mgmtEndpoint;

    @JsonCreator
    public PeerRepairInfo(@JsonProperty("mgmtEndpoint") final String mgmtEndpoint) {
        this.mgmtEndpoint = mgmtEndpoint;
    }
}
