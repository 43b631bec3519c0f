// Stand-in for the data mover client library's ColdMigrationDisk: a disk of a cold migration and how much of
// it is synced.
package com.vmware.h4dm.client;

import java.util.UUID;

public class ColdMigrationDisk {
    public final UUID id;
    public final Long syncOffset;
    public final Long capacity;

    public ColdMigrationDisk(UUID id, Long syncOffset, Long capacity) {
        this.id = id;
        this.syncOffset = syncOffset;
        this.capacity = capacity;
    }
}
