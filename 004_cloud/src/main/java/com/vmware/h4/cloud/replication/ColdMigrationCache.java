/*
 * Holds the latest snapshot of H4DM cold migrations keyed by id, swapped whole on each update so
 * readers never see a partly built map.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4dm.client.ColdMigration;

import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class ColdMigrationCache {

    protected volatile Map<UUID, ColdMigration> coldMigrationCache = Map.of();

    public void updateCache(Map<UUID, ColdMigration> coldMigrations) {
        // Map.copyOf rejects null keys and values and detaches the cache from later changes to the
        // caller's map.
        coldMigrationCache = Map.copyOf(coldMigrations);
    }

    public ColdMigration get(UUID migrationId) {
        return coldMigrationCache.get(migrationId);
    }

    public Map<UUID, ColdMigration> getAll() {
        return coldMigrationCache;
    }
}
