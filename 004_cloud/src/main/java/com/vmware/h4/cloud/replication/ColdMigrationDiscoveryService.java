/*
 * Periodically finds cold migrations in H4DM and turns them into local jobs. init schedules
 * refresh on the coldMigrationScheduler. Each run lists H4DM migrations and publishes the ones
 * this instance manages to ColdMigrationCache. It starts import jobs for known migrations that
 * H4DM reports as migrated, and setup jobs for unclaimed ones whose template still exists.
 * registerFailedStartAttempt records failed starts and feeds a per-migration backoff in
 * attemptsMap. Migrations that run out of attempts, are marked by discardMigration, or have lost
 * their template are stopped in H4DM.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.cloud.api.model.configuration.ConfigureColdMigrationsRequest;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.jobengine.C4TaskRepo;
import com.vmware.h4.cloud.model.ColdMigrationState;
import com.vmware.h4.cloud.repo.ColdMigrationRepo;
import com.vmware.h4.cloud.repo.ColdMigrationTemplateRepo;
import com.vmware.h4.cloud.service.H4dmConnector;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4dm.client.ColdMigration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class ColdMigrationDiscoveryService {

    private static final Logger log = LoggerFactory.getLogger(ColdMigrationDiscoveryService.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected H4dmConnector h4dmConnector;
    @Autowired
    protected ColdMigrationRepo migrationRepo;
    @Autowired
    protected ColdMigrationTemplateRepo templateRepo;
    @Autowired
    protected ColdMigrationCache coldMigrationCache;
    @Autowired
    protected C4TaskRepo<?> taskRepo;
    @Autowired
    protected JobFactory jobFactory;
    @Autowired
    protected JobEngine jobEngine;
    @Autowired
    @Qualifier("coldMigrationScheduler")
    protected ScheduledExecutorService coldMigrationScheduler;

    /**
     * Pause in milliseconds between the end of one discovery run and the start of the next;
     * defaults to 5000.
     */
    @Value("${cold.migration.discovery.delay:5000}")
    protected long coldMigrationDiscoveryDelay;

    /**
     * Start-attempt history per unclaimed migration id; written both by the scheduled refresh and
     * by the public registerFailedStartAttempt and discardMigration, hence the concurrent map.
     */
    private final Map<UUID, StartAttemptsInfo> attemptsMap = new ConcurrentHashMap<>();

    /**
     * Scheduled entry point; does nothing until the feature is configured.
     */
    protected void refresh() {
        try {
            if (runtimeConfig.isColdMigrationFeatureConfigured()) {
                refreshImpl();
            }
        } catch (Exception e) {
            log.error("Discovery for new cold migrations has failed", e);
        }
    }

    protected void refreshImpl() {
        // Migrations with an empty managedBy are setup candidates, and those managed by this
        // instance feed the cache and the import check; migrations claimed by another instance
        // land in neither map.
        final var unmanagedMigrationsMap = new HashMap<UUID, ColdMigration>();
        final var alreadyManagedMap = new HashMap<UUID, ColdMigration>();
        try (var client = h4dmConnector.acquire()) {
            client.cold_mig_list(null, null, null, null).items.stream()
                    .filter(Objects::nonNull)
                    .forEach(migration -> {
                        if (migration.managedBy.equals(runtimeConfig.instanceUuid().toString())) {
                            // we already manage this cold migration
                            alreadyManagedMap.put(migration.id, migration);
                        } else if (migration.managedBy.isEmpty()) {
                            // new cold migration
                            unmanagedMigrationsMap.put(migration.id, migration);
                        }
                    });
            // Only migrations this instance manages are cached, so ColdMigrationService falls back
            // to a direct H4DM fetch for any other id.
            coldMigrationCache.updateCache(alreadyManagedMap);
        } catch (Exception e) {
            log.error("Failed to refresh cold migrations from H4DM", e);
            // On a failed listing the cache is emptied rather than left stale, and no jobs are
            // started this round.
            coldMigrationCache.updateCache(Map.of());
            return;
        }
        if (unmanagedMigrationsMap.isEmpty()) {
            return;
        }
        // existing maps local records whose state is compared below, and inProgressOfSetup holds
        // the ids of running setupDestination tasks for cold migrations.
        var existing = migrationRepo.getAll();
        var inProgressOfSetup = taskRepo.findResourceIdsByTypeStatesResourceType(
            "setupDestination",
            Set.of(Task.State.RUNNING.name()),
            "coldMigration"
        );
        try (var s = new SystemSession()) {
            // Check the rest - if there's some migrated, start an import job
            existing.keySet().stream()
                    .peek(unmanagedMigrationsMap::remove) // exclude from unknown
                    .map(alreadyManagedMap::get)
                    .filter(Objects::nonNull)
                    .filter(migration -> com.vmware.h4dm.client.ColdMigrationState.Migrated.equals(migration.state))
                    .filter(migration ->
                            ColdMigrationState.NOT_STARTED.name().equalsIgnoreCase(existing.get(migration.id).state) ||
                                    ColdMigrationState.NOT_IMPORTED.name().equalsIgnoreCase(existing.get(migration.id).state))
                    .forEach(jobFactory::migrateColdMigrationJob);
        }
        // Runs before running setups are removed. Attempt records are therefore dropped only for
        // ids that H4DM no longer lists as unclaimed or that now have a local record, and ids with
        // a setup in progress keep their history.
        cleanUpAttemptInfos(unmanagedMigrationsMap.keySet());
        // Do not start duplicated setup jobs
        inProgressOfSetup.stream().map(UUID::fromString).forEach(unmanagedMigrationsMap::remove);
        if (unmanagedMigrationsMap.isEmpty()) {
            if (log.isTraceEnabled()) {
                log.trace("No new entries in H4DM");
            }
            return;
        }

        Set<UUID> existingTemplateIds = templateRepo.getAllIds();
        if (log.isTraceEnabled()) {
            log.trace("Creating {} new cold migrations", unmanagedMigrationsMap.size());
        }
        // One timestamp for the whole pass, so every backoff check compares against the same
        // moment.
        final var now = System.currentTimeMillis();
        final var discardedMigrations = new HashSet<UUID>();
        try (var s = new SystemSession()) {
            for (ColdMigration cm : unmanagedMigrationsMap.values()) {
                // A missing template makes the migration unstartable, so it is discarded at once.
                // Otherwise a first try, or a retry whose backoff has elapsed, starts a setup job,
                // and an exhausted counter discards the migration. Anything still waiting out its
                // backoff is left for a later pass.
                if (existingTemplateIds.contains(cm.migTemplateId)) {
                    final var attemptsInfo = attemptsMap.get(cm.id);
                    if (attemptsInfo == null || attemptsInfo.isEligibleForReattempt(now)) {
                        jobFactory.startColdMigrationJob(cm);
                    } else if (attemptsInfo.isEligibleForDiscard()) {
                        discardedMigrations.add(cm.id);
                    }
                } else {
                    discardedMigrations.add(cm.id);
                }
            }
        }
        if (!discardedMigrations.isEmpty()) {
            log.debug(
                    "Discarding {} cold migrations as the templates are no longer existing or failed to be created too many times.",
                    discardedMigrations.size());
            // One client serves all stop calls; each failure is logged and skipped so the
            // remaining ids are still stopped.
            try (final var client = h4dmConnector.acquire()) {
                discardedMigrations.forEach(cmId -> {
                    try {
                        var stopTask = client.cold_mig_stop(cmId);
                        if (log.isTraceEnabled()) {
                            log.trace("Triggered stop task with id {} for cold migration {}", stopTask.id, cmId);
                        }
                    } catch (Exception e) {
                        log.warn("Failed to discard cold migration with id {}", cmId);
                    }
                });
            }
        }
    }

    /**
     * Keeps only entries whose id is in the given set; a null set leaves the map untouched and an
     * empty set clears it.
     */
    protected void cleanUpAttemptInfos(Set<UUID> discoveredUnmanagedMigrations) {
        if (discoveredUnmanagedMigrations != null) {
            attemptsMap.keySet().retainAll(discoveredUnmanagedMigrations);
        }
    }

    /**
     * The first failure creates a record with one attempt and the current time, and later failures
     * increment the count and refresh the timestamp in place. compute makes the read and write
     * atomic per key.
     */
    public void registerFailedStartAttempt(UUID migrationId) {
        attemptsMap.compute(migrationId, (k, v) -> v == null ? new StartAttemptsInfo() : v.registerAttempt());
    }

    /**
     * Stores the shared record that already counts MAX_RETRIES attempts, so the next pass that
     * still sees the id unclaimed stops it in H4DM instead of retrying it.
     */
    public void discardMigration(UUID migrationId) {
        attemptsMap.put(migrationId, StartAttemptsInfo.FOR_EVICTION);
    }

    /**
     * Runs once the application context is refreshed. It resets locally running migration state
     * and turns the feature off through a job when the feature is not enabled. It then schedules
     * the first refresh with no initial delay.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        migrationRepo.resetRunningMigrationsState();
        if (!runtimeConfig.isColdMigrationFeatureEnabled()) {
            try (var s = new SystemSession()) {
                jobFactory.reconfigureColdMigrationsFeature(new ConfigureColdMigrationsRequest(false));
            }
        }
        coldMigrationScheduler.scheduleWithFixedDelay(this::refresh, 0, coldMigrationDiscoveryDelay,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Backoff for starting setup jobs: fewer than 15 attempts wait one minute, 15 to 29 wait 15
     * minutes, 30 to 49 wait an hour, and 50 or more are never retried but become eligible for
     * discard. For example, with 20 attempts and the last one 10 minutes ago, 600000 ms is below
     * 900000 ms, so the migration is neither started nor discarded.
     */
    private static class StartAttemptsInfo {
        private static final int MAX_RETRIES = 50;
        public static final StartAttemptsInfo FOR_EVICTION = new StartAttemptsInfo(MAX_RETRIES);
        private int attempts;
        private long lastAttempt;

        public StartAttemptsInfo() {
            this(1);
        }

        public StartAttemptsInfo(int attempts) {
            this.attempts = attempts;
            // The timestamp starts at creation, so the first retry after a recorded failure waits
            // the full minute.
            this.lastAttempt = System.currentTimeMillis();
        }

        public StartAttemptsInfo registerAttempt() {
            this.attempts++;
            this.lastAttempt = System.currentTimeMillis();
            return this;
        }

        public boolean isEligibleForReattempt(long now) {
            if (this.attempts < 15) {
                return now - lastAttempt >= 60_000L;
            } else if (this.attempts < 30) {
                return now - lastAttempt >= 15 * 60_000L;
            } else if (this.attempts < MAX_RETRIES) {
                return now - lastAttempt >= 60 * 60_000L;
            }
            return false;
        }

        public boolean isEligibleForDiscard() {
            return this.attempts >= MAX_RETRIES;
        }

        /**
         * Equality and hash use both the attempt count and the last attempt time.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            StartAttemptsInfo that = (StartAttemptsInfo) o;
            return attempts == that.attempts && lastAttempt == that.lastAttempt;
        }

        @Override
        public int hashCode() {
            return Objects.hash(attempts, lastAttempt);
        }
    }
}
