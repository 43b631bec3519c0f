/*
 * Samples the disk space each replication needs and stores it in round-robin database files, one
 * per replication and one per owner, through the RrdbService base class. After the Spring context
 * is refreshed, startPolling schedules pollSamples every step seconds and, if configured, garbage
 * collection of old files. pollSamples reads the destination states held by DestinationStateRepo
 * and the replication owners from the database. It records a per-replication total and sums those
 * totals by owner. Readers call getSamples, which checks that the caller may see the replication,
 * live or deleted, before fetching max or average data.
 */
package com.vmware.h4.manager.rrdb;

import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.manager.jpa.ReplicationRepository;
import com.vmware.h4.manager.model.ReplicationEntity;
import com.vmware.h4.manager.model.ReplicationOwnerProjection;
import com.vmware.h4.manager.repo.DeletedReplicationRepo;
import com.vmware.h4.manager.repo.DestinationStateRepo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.RrdDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class DiskUsageService extends RrdbService {

    private static final Logger log = LoggerFactory.getLogger(DiskUsageService.class);

    @Autowired
    protected DestinationStateRepo destinationStateRepo;

    @Autowired
    protected ReplicationRepository replicationRepository;

    @Autowired
    protected DeletedReplicationRepo deletedReplicationRepo;

    @Autowired
    @Qualifier("rrdbScheduler")
    protected ScheduledExecutorService scheduler;

    @Autowired
    protected H4SecurityHolder securityHolder;

    /**
     * Directory that holds the .rrd files; each label becomes one file in it.
     */
    @Value("${rrdb.folder:./rrdb-disk-usage}")
    protected String dbPath;

    /**
     * Sample spacing in seconds; zero or less turns off both polling and garbage collection in
     * startPolling.
     */
    @Value("${diskusage.rrdb.step:300}")
    protected long step;

    @Value("${diskusage.rrdb.gc.interval:43200}")
    protected String gcInterval; // interval, in seconds, between cleanup tasks for rrdb. Defaults to half a day.

    @Value("${diskusage.rrdb.max.age:6048000}")
    protected String maxEntryAge; // max age, in seconds, at which inactive rrdb entries will be deleted.

    /**
     * Only "avg", in any case, selects average data in getSamples; every other value selects max.
     */
    @Value("${disk.usage.consolidation.function:max}")
    protected String consolidationFunction;

    @Override
    protected String getDbPath() {
        return dbPath;
    }

    @Override
    protected long getStep() {
        return step;
    }

    @Override
    protected DsType getDsType() {
        return DsType.GAUGE;
    }

    @Override
    protected String getMaxEntryAge() {
        return maxEntryAge;
    }

    /**
     * Each archive gets an xff of 0.99999, the fraction of unknown primary points a consolidated
     * row may contain before the row itself becomes unknown.
     */
    @Override
    protected void addArchives(RrdDef rrdDef) {
        rrdDef.addArchive(ConsolFun.MAX, 0.99999, 1, 60); // 5 hours (60 * 5 * 60) with 5 minute (60 * 5) samples - max
        rrdDef.addArchive(ConsolFun.MAX, 0.99999, 12, 336); // 2 weeks (60 * 60 * 336) with 1 hour (60 * 5 * 12) samples - max
        rrdDef.addArchive(ConsolFun.MAX, 0.99999, 288, 60); // ~2 months (60 * 60 * 24 * 60) with 1 day (60 * 5 * 288) samples - max

        rrdDef.addArchive(ConsolFun.AVERAGE, 0.99999, 1, 60); // 5 hours (60 * 5 * 60) with 5 minute (60 * 5) samples - avg
        rrdDef.addArchive(ConsolFun.AVERAGE, 0.99999, 12, 336); // 2 weeks (60 * 60 * 336) with 1 hour (60 * 5 * 12) samples - avg
        rrdDef.addArchive(ConsolFun.AVERAGE, 0.99999, 288, 60); // ~2 months (60 * 60 * 24 * 60) with 1 day (60 * 5 * 288) samples - avg
    }

    /**
     * All samples of one poll share the same step-aligned timestamp from now(). Example: a
     * replication with spaceRequirement 100 and disks of 50 and 30 records 180; if its owner has
     * one other replication at 20, the owner sample is 200.
     */
    protected void pollSamples() {
        log.debug("Polling disk usage samples...");
        long now = now();

        // Owner by replication id, loaded once per poll for the lookups below.
        Map<String, String> replicationOwners = new HashMap<>();
        for (ReplicationOwnerProjection r : replicationRepository.replicationOwnerProjection()) {
            replicationOwners.put(r.getReplicationId(), r.getOwner());
        }

        Map<String, Long> ownerSamples = new HashMap<>();

        for (Map.Entry<String, Optional<DestinationStateRepo.DestinationReplicationStateEx>> entry : destinationStateRepo.all().entrySet()) {
            // An empty Optional means no destination state has been received for this replication
            // yet.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            String replicationId = entry.getKey();
            long spaceRequirement = entry.getValue().get().spaceRequirement;
            for (ReplicatedDiskInfo diskInfo : entry.getValue().get().replicatedDisks) {
                spaceRequirement += diskInfo.spaceRequirement;
            }
            // A negative total is recorded neither for the replication nor in its owner's sum.
            if (spaceRequirement < 0L) {
                continue; // NO_STATS
            }

            if (log.isTraceEnabled()) {
                log.trace("Recording sample: {} {}", replicationId, spaceRequirement);
            }
            // The per-replication sample is written before the owner lookup, so a replication with
            // no known owner still gets its own sample but is left out of every owner total.
            recordSample("DISKUSAGE:" + replicationId, now, spaceRequirement);

            String owner = replicationOwners.get(replicationId);
            if (owner == null) {
                log.warn("Could not determine owner for replication {}", replicationId);
                continue;
            }

            // Copied because spaceRequirement is reassigned above and so can't be captured by the
            // lambda.
            long requirement = spaceRequirement;
            ownerSamples.compute(owner, (k, v) -> {
                long total = v == null ? 0L : v;
                return total + requirement;
            });
        }

        log.debug("Recording {} owner disk usage samples", ownerSamples.size());
        for (Map.Entry<String, Long> entry : ownerSamples.entrySet()) {
            String owner = entry.getKey();
            long total = entry.getValue();

            if (log.isTraceEnabled()) {
                log.trace("Recording owner disk usage sample: {} {}", owner, total);
            }
            recordSample("OWNERDISKUSAGE:" + owner, now, total);
        }
    }

    /**
     * Writes a zero sample stamped one day ahead, aligned down to the step. Example with step 300:
     * 1,700,000,123,456 ms / 300,000 = 5,666,667, times 300 = 1,700,000,100 s. An RRD accepts only
     * updates later than its last one, so later samples for this label with earlier timestamps are
     * rejected. Failures are logged, not thrown.
     */
    public void recordFinalSample(String replicationId) {
        try {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);
            long tomorrow = c.getTimeInMillis() / (step * 1000L);
            tomorrow *= step;

            recordSample("DISKUSAGE:" + replicationId, tomorrow, 0L);
        } catch (Exception e) {
            log.warn("Failed to record final disk usage sample for " + replicationId, e);
        }
    }

    /**
     * Passes when the lookup by id, principal and admin flag finds a live replication. Otherwise
     * the same lookup runs on deleted replications, so their data stays readable, and
     * ReplicationNotFoundException is thrown if that finds nothing either.
     */
    protected void authorize(String replicationId) {
        ReplicationEntity replication = replicationRepository.findByIdAndOwner(replicationId, securityHolder.getPrincipal(),
                securityHolder.isAnyAdmin());
        if (replication != null) return;

        log.warn("Querying disk usage data for a replication that no longer exists: {}", replicationId);
        deletedReplicationRepo.findByIdAndOwner(replicationId, securityHolder.getPrincipal(), securityHolder.isAnyAdmin())
                .orElseThrow(() -> new ReplicationNotFoundException(replicationId));
    }

    /**
     * startOpt and endOpt are epoch milliseconds; the consolidation used, average or max, follows
     * the disk.usage.consolidation.function setting.
     */
    public DataPoints getSamples(String replicationId, Optional<Interval> interval, Optional<Long> startOpt, Optional<Long> endOpt) {
        if (isAvgEnabled()) {
            return getAvgSamples(replicationId, interval, startOpt, endOpt);
        } else {
            return getMaxSamples(replicationId, interval, startOpt, endOpt);
        }
    }

    public DataPoints getAvgSamples(String replicationId, Optional<Interval> interval, Optional<Long> startOpt, Optional<Long> endOpt) {
        authorize(replicationId);
        return getSamples("DISKUSAGE:" + replicationId, interval, startOpt, endOpt, ConsolFun.AVERAGE);
    }

    public DataPoints getMaxSamples(String replicationId, Optional<Interval> interval, Optional<Long> startOpt, Optional<Long> endOpt) {
        authorize(replicationId);
        return getSamples("DISKUSAGE:" + replicationId, interval, startOpt, endOpt, ConsolFun.MAX);
    }

    @EventListener(ContextRefreshedEvent.class)
    protected void startPolling() {
        // Returning here means neither the garbage collector nor the poller is scheduled.
        if (step <= 0) {
            log.info("Disabling disk usage accounting because diskusage.rrdb.step={}", step);
            return;
        }

        // gcInterval is parsed with DEFAULT_GC_INTERVAL_SEC as the fallback; a non-positive result
        // turns off only garbage collection.
        long gcIntervalSec = ObjectUtil.parseLong(gcInterval, DEFAULT_GC_INTERVAL_SEC);
        if (gcIntervalSec > 0L) {
            scheduler.scheduleWithFixedDelay(this::collectGarbage, 10000L, 1000L * gcIntervalSec, TimeUnit.MILLISECONDS);
        }

        // Both tasks first run 10 s after startup. RuntimeExceptions are caught here because a
        // ScheduledExecutorService suppresses all later runs of a task once it throws;
        // collectGarbage catches its own exceptions.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                pollSamples();
            } catch (RuntimeException e) {
                log.warn("Failed to poll disk usage samples", e);
            }
        }, 10000L, step * 1000L, TimeUnit.MILLISECONDS);
    }

    protected boolean isAvgEnabled() {
        return "avg".equalsIgnoreCase(consolidationFunction);
    }
}
