/*
 * Serves the cold migration API by combining local repository records, which are looked up with
 * the caller's principal and admin flag, with H4DM's live view through ColdMigrationStateResolver.
 * Single reads try ColdMigrationCache first and fall back to H4DM. migrate and stop look the
 * migration up through getMigration before handing work to JobFactory, which returns a task for
 * the caller to track.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.api.spaf.ColdMigrationQuery;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.jobengine.C4TaskRepo;
import com.vmware.h4.cloud.repo.ColdMigrationRepo;
import com.vmware.h4.cloud.repo.ColdMigrationTemplateRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.H4dmConnector;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4dm.client.ColdMigration;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ColdMigrationService {

    private static final Logger log = LoggerFactory.getLogger(ColdMigrationService.class);

    @Autowired
    protected ColdMigrationRepo migrationRepo;
    @Autowired
    protected ColdMigrationTemplateRepo templateRepo;
    @Autowired
    protected C4TaskRepo<?> taskRepo;
    @Autowired
    protected H4dmConnector h4dmConnector;
    @Autowired
    protected JobFactory jobFactory;
    @Autowired
    protected JobEngine jobEngine;
    @Autowired
    protected C4SecurityHolder securityHolder;
    @Autowired
    protected ColdMigrationStateResolver stateResolver;
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected ColdMigrationCache coldMigrationCache;

    @Autowired @Qualifier("coldMigrationScheduler")
    protected ScheduledExecutorService coldMigrationScheduler;

    @Value("${cold.migration.discovery.delay:5000}")
    protected long coldMigrationDiscoveryDelay;

    /**
     * H4DM is asked for migrations matching the optional name. With a name, the repository query
     * is limited to those ids; without one it runs unfiltered, and the H4DM map only supplies live
     * details. Collectors.toMap throws if H4DM returns the same id twice. A repository row with no
     * H4DM match is still returned, in UNKNOWN state.
     */
    public QueryResult<ColdMigrationInfo> queryMigrations(ColdMigrationQuery query) {
        final Map<UUID, ColdMigration> filteredMigrationsMap;
        try (var c = h4dmConnector.acquire()) {
            filteredMigrationsMap = c.cold_mig_list(
                    query.name.orElse(null),
                null, null, null).items.stream().collect(Collectors.toMap(cm -> cm.id, Function.identity()));
        }
        return migrationRepo.query(query,
                        query.name.isEmpty() ? Optional.empty() : Optional.of(filteredMigrationsMap.keySet()),
                        securityHolder.getPrincipal(), securityHolder.isAnyAdmin())
                .mapItems(cm -> stateResolver.withState(cm, filteredMigrationsMap.get(cm.id), securityHolder.isAnyAdmin()));
    }

    /**
     * The cached H4DM entry is null for migrations this instance does not manage, or after a
     * failed refresh; in that case the state resolves to UNKNOWN and the live fields are null.
     */
    public ColdMigrationInfo getMigration(UUID migrationId) {
        return stateResolver.withState(
                migrationRepo.getById(migrationId, securityHolder.getPrincipal(), securityHolder.isAnyAdmin()),
                coldMigrationCache.get(migrationId),
                securityHolder.isAnyAdmin());
    }

    public ColdMigrationInfo chown(UUID migrationId, String newOwner) {
        log.debug("Changing owner of cold migration {} to {}", migrationId,  newOwner);
        return migrationRepo.chown(migrationId, newOwner);
    }

    public C4ApiTask<ColdMigrationInfo> migrate(UUID migrationId) {
        // The result is discarded; the lookup passes the caller's principal and admin flag to the
        // repository before any job is created.
        getMigration(migrationId); // for validation
        var dmColdMigration = coldMigrationCache.get(migrationId);
        // A cache miss falls back to a direct H4DM fetch, so migrating does not depend on the
        // latest discovery pass.
        if (dmColdMigration == null) {
            try (var h4dmClient = h4dmConnector.acquire()) {
                dmColdMigration = h4dmClient.cold_mig_get(migrationId);
            }
        }
        return jobFactory.migrateColdMigrationJob(dmColdMigration);
    }

    public C4ApiTask<Void> stop(UUID migrationId, boolean force, boolean skipH4dmCleanup) {
        getMigration(migrationId); // for validation
        return jobFactory.stopColdMigrationJob(migrationId, force, skipH4dmCleanup, null);
    }

    public ColdMigration getH4dmColdMigration(UUID migrationId) {
        // Same cache-then-H4DM lookup as migrate, returning whatever cold_mig_get yields on a
        // miss.
        var migration = coldMigrationCache.get(migrationId);
        if (migration == null) {
            try (var client = h4dmConnector.acquire()) {
                migration = client.cold_mig_get(migrationId);
            }
        }
        return migration;
    }
}
