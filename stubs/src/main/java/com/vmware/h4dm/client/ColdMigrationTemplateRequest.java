// Stand-in for the data mover client library's ColdMigrationTemplateRequest: a new migration template (its
// endpoints, name, compression, whether it is enabled, workload limit, expiry and managing instance).
package com.vmware.h4dm.client;

import java.util.List;

public class ColdMigrationTemplateRequest {
    public final List<NewColdEndpoint> endpoints;
    public final String name;
    public final Boolean netCompression;
    public final Boolean enabled;
    public final Integer maxWorkloads;
    public final Long validUntil;
    public final String managedBy;
    public final String description;

    public ColdMigrationTemplateRequest(List<NewColdEndpoint> endpoints, String name, Boolean netCompression, Boolean enabled,
                                        Integer maxWorkloads, Long validUntil, String managedBy, String description) {
        this.endpoints = endpoints;
        this.name = name;
        this.netCompression = netCompression;
        this.enabled = enabled;
        this.maxWorkloads = maxWorkloads;
        this.validUntil = validUntil;
        this.managedBy = managedBy;
        this.description = description;
    }
}
