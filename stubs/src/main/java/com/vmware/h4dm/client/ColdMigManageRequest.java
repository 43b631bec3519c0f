// Stand-in for the data mover client library's ColdMigManageRequest: which instance takes over a migration.
package com.vmware.h4dm.client;

public class ColdMigManageRequest {
    public final String managedBy;
    public final String description;

    public ColdMigManageRequest(String managedBy, String description) {
        this.managedBy = managedBy;
        this.description = description;
    }
}
