// Stand-in for the data mover client library's ColdMigrationTemplate: a migration template the data mover
// holds, with the number of workloads migrated through it.
package com.vmware.h4dm.client;

import java.util.List;
import java.util.UUID;

public class ColdMigrationTemplate {
    public final UUID id;
    public final String name;
    public final Boolean netCompression;
    public final Boolean enabled;
    public final Integer maxWorkloads;
    public final Integer workloadCount;
    public final Long validUntil;
    public final String managedBy;
    public final List<NewColdEndpoint> endpoints;

    public ColdMigrationTemplate(UUID id, String name, Boolean netCompression, Boolean enabled, Integer maxWorkloads,
                                 Integer workloadCount, Long validUntil, String managedBy, List<NewColdEndpoint> endpoints) {
        this.id = id;
        this.name = name;
        this.netCompression = netCompression;
        this.enabled = enabled;
        this.maxWorkloads = maxWorkloads;
        this.workloadCount = workloadCount;
        this.validUntil = validUntil;
        this.managedBy = managedBy;
        this.endpoints = endpoints;
    }
}
