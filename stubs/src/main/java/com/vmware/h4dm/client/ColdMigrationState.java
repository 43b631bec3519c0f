// Stand-in for the data mover client library's ColdMigrationState: the states a cold migration goes through
// on the data mover.
package com.vmware.h4dm.client;

public enum ColdMigrationState {
    Unknown, Discovered, Syncing, Synced, Migrating, Migrated, Stopped
}
