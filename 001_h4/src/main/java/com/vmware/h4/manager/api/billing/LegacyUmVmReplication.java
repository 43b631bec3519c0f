/*
 * Holds a read-only record of one VM replication between two sites, built by Jackson from the id,
 * vmId, source, destination and isMigration properties. It has no equals, hashCode or toString of
 * its own.
 */
package com.vmware.h4.manager.api.billing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyUmVmReplication {
    public final String id;
    public final String vmId;
    public final LegacyUmSiteInfo source;
    public final LegacyUmSiteInfo destination;
    /**
     * Declared as Boolean but filled from a primitive boolean parameter, so it is always non-null
     * when built through this constructor.
     */
    public final Boolean isMigration;

    @JsonCreator
    public LegacyUmVmReplication(@JsonProperty("id") String id,
                                 @JsonProperty("vmId") String vmId,
                                 @JsonProperty("source") LegacyUmSiteInfo source,
                                 @JsonProperty("destination") LegacyUmSiteInfo destination,
                                 @JsonProperty("isMigration") boolean isMigration) {
        this.id = id;
        this.vmId = vmId;
        this.source = source;
        this.destination = destination;
        this.isMigration = isMigration;
    }
}
