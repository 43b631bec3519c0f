/*
 * Runs a periodic purge of deleted-replication records once the Spring context is refreshed.
 * initialize parses the interval and retention properties, falling back to the defaults on bad
 * values, and turns retention days into milliseconds. It then schedules
 * cleanupDeletedReplications, which deletes records older than now minus the retention period
 * through the shared repo.
 */
package com.vmware.h4.common.replication;

import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public abstract class BaseDeletedReplicationService {
    private static final Logger log = LoggerFactory.getLogger(BaseDeletedReplicationService.class);

    /**
     * One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; the default interval of 7,200,000 ms is two
     * hours.
     */
    public static final long DAY_MILLIS = 86400000;
    public static final long DEFAULT_CLEANUP_INTERVAL = 7200000;
    public static final int DEFAULT_RETENTION_DAYS = 60;

    private final ScheduledExecutorService scheduler;
    private final BaseDeletedReplicationRepo<? extends BaseDeletedReplicationEntity, ?> deletedRepo;

    /**
     * Both properties are injected as strings and parsed in initialize, so a malformed value logs
     * an error instead of failing startup.
     */
    @Value("${deleted.replication.cleanup.interval:" + DEFAULT_CLEANUP_INTERVAL + "}")
    protected String deletedReplicationsCleanupInterval;
    @Value("${deleted.replication.retention:" + DEFAULT_RETENTION_DAYS + "}")
    protected String deletedReplicationsRetentionDays;
    /**
     * Set only in initialize, before the cleanup task is scheduled.
     */
    protected long deletedReplicationsRetentionMillis;

    public BaseDeletedReplicationService(ScheduledExecutorService scheduler, BaseDeletedReplicationRepo<? extends BaseDeletedReplicationEntity, ?> deletedRepo) {
        this.scheduler = scheduler;
        this.deletedRepo = deletedRepo;
    }

    protected void cleanupDeletedReplications() {
        log.info("Cleaning up deleted replications.");
        // Every exception is caught so the task never throws; a scheduleWithFixedDelay task that
        // throws gets no further runs.
        try {
            Instant olderThanTimestamp = Instant.now().minusMillis(this.deletedReplicationsRetentionMillis);
            int cleaned = deletedRepo.cleanupOldDeletedReplications(olderThanTimestamp.toEpochMilli());
            log.info("Cleaned up {} replications deleted before {}", cleaned, olderThanTimestamp);
        } catch (Exception e) {
            log.error("Unable to cleanup deleted replications. Will try again later.", e);
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void initialize() {
        long cleanupInterval = DEFAULT_CLEANUP_INTERVAL;
        int retentionDays = DEFAULT_RETENTION_DAYS;
        try {
            cleanupInterval = Long.parseLong(deletedReplicationsCleanupInterval);
        } catch (Exception e) {
            log.error("Unable to parse property cleanupInterval. Using default.", e);
        }
        try {
            retentionDays = Integer.parseInt(deletedReplicationsRetentionDays);
        } catch (Exception e) {
            log.error("Unable to parse property retentionDays. Using default.", e);
        }
        // The int is promoted to long before multiplying: 60 days gives 5,184,000,000 ms, which
        // would not fit in an int.
        deletedReplicationsRetentionMillis = retentionDays * DAY_MILLIS;
        // An initial delay of 0 runs the first cleanup at once; later runs start cleanupInterval
        // ms after the previous one ends.
        scheduler.scheduleWithFixedDelay(this::cleanupDeletedReplications, 0, cleanupInterval, TimeUnit.MILLISECONDS);
    }
}
