/*
 * Polls per-replication traffic byte counts from the online replicators on the local site once per
 * step and stores them through the inherited recordSample, then serves them back as data points.
 * On context refresh, startPolling schedules garbage collection and the polling loop on the shared
 * scheduler. Each poll maps the local replications by id, asks each local online replicator for
 * its samples and keeps a sample only when that replicator is the matching end of the replication.
 * Inbound bytes are also summed per owner into an "OWNER:" series. Queries first check that the
 * caller can see the live or deleted replication.
 */
package com.vmware.h4.manager.rrdb;

import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.jpa.ReplicationRepository;
import com.vmware.h4.manager.model.ReplicationEntity;
import com.vmware.h4.manager.model.ReplicationTrafficProjection;
import com.vmware.h4.manager.repo.DeletedReplicationRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.manager.services.ReplicatorPeerClient;
import com.vmware.h4.replicator.api.traffic.TrafficSample;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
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

/**
 * Database layout comes from the property-backed fields below, and the archives are built in
 * addArchives.
 */
@Service
/**
 * Records traffic for all replications.
 */
public class TrafficService extends RrdbService {

    private static final Logger log = LoggerFactory.getLogger(TrafficService.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected ReplicatorRepo replicatorRepo;

    @Autowired
    protected ReplicationRepository replicationRepository;

    @Autowired
    protected ReplicationRepo replicationRepo;

    @Autowired
    protected ReplicatorConnector replicatorConnector;

    @Autowired
    protected H4SecurityHolder securityHolder;

    @Autowired
    protected DeletedReplicationRepo deletedReplicationRepo;

    @Autowired
    @Qualifier("rrdbScheduler")
    protected ScheduledExecutorService scheduler;

    /**
     * Holds the round-robin database files; defaults to ./rrdb relative to the working directory.
     */
    @Value("${rrdb.folder:./rrdb}")
    protected String dbPath;

    /**
     * Step length in seconds: zero or less disables polling in startPolling, and exactly 60
     * switches addArchives to the short debug layout.
     */
    @Value("${rrdb.step:300}")
    protected long step;

    /**
     * Seconds between garbage collection runs, kept as a string and parsed in startPolling; a
     * non-positive value skips collection.
     */
    @Value("${rrdb.gc.interval:43200}")
    protected String gcInterval;

    /**
     * Kept as a string and handed to the base class; the default 6048000 seconds is 70 days.
     */
    @Value("${rrdb.max.age:6048000}")
    protected String maxEntryAge;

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
        return DsType.ABSOLUTE;
    }

    @Override
    protected String getMaxEntryAge() {
        return maxEntryAge;
    }

    @Override
    protected void addArchives(RrdDef rrdDef) {
        // The 0.99999 xff lets a consolidated row hold a value unless almost all of its primary
        // points are unknown; in debug mode 540 one-minute rows and 180 three-minute rows each
        // cover 9 hours.
        if (getStep() == 60) {
            log.debug("Initializing debug mode rrdb!");
            // keep 9 hours at 1min
            rrdDef.addArchive(ConsolFun.TOTAL, 0.99999, 1, 9*60);
            // keep 9 hours at 3min
            rrdDef.addArchive(ConsolFun.TOTAL, 0.99999, 3, 3*60);
        } else {
            // keep 60 samples at one step each (5 hours with the default 5min step)
            rrdDef.addArchive(ConsolFun.TOTAL, 0.99999, 1, 60);
            // keep 2 weeks at 12 steps each (1h with the default step)
            rrdDef.addArchive(ConsolFun.TOTAL, 0.99999, 12, 2*7*24);
            // keep 2 months at 288 steps each (1 day with the default step)
            rrdDef.addArchive(ConsolFun.TOTAL, 0.99999, 12*24, 2*30);
        }
    }

    public DataPoint realtimeSample(ReplicationInfo replication) {
        final String principal = securityHolder.getPrincipal();

        final UUID dstReplicatorId = replication.settings.destinationLocation.replicatorId;
        final UUID srcReplicatorId = replication.settings.sourceLocation.replicatorId;

        // Both ends are looked up as the caller, with admins able to see any owner's replicators,
        // and a missing end throws ReplicatorNotFoundException.
        final ReplicatorInfo srcReplicator = replicatorRepo.findByOwnerAndId(principal,
                securityHolder.isAnyAdmin(), srcReplicatorId)
                .orElseThrow(() -> new ReplicatorNotFoundException(srcReplicatorId));

        final ReplicatorInfo destReplicator = replicatorRepo.findByOwnerAndId(principal,
                securityHolder.isAnyAdmin(), dstReplicatorId)
                .orElseThrow(() -> new ReplicatorNotFoundException(dstReplicatorId));

        final String localSite = runtimeConfig.localSite();
        // True only when the source is local and the destination is on another site; then the
        // local source replicator is asked, otherwise the destination replicator is.
        final boolean isC2V = srcReplicator.site.equals(localSite) && !destReplicator.site.equals(localSite);

        try (ReplicatorPeerClient rtr = replicatorConnector.acquire(isC2V ? srcReplicator : destReplicator)) {
            final String replicationOwner = replication.owner;
            // Admins query under the replication's owner, and other callers under their own
            // principal; the timestamp is this host's clock, not the replicator's.
            return new DataPoint(System.currentTimeMillis(),
                    rtr.realtimeSample(securityHolder.isAnyAdmin() ? replicationOwner : principal, replication.id).bytes);
        }
    }

    /**
     * Exceptions are swallowed here because a task given to scheduleWithFixedDelay that throws is
     * never run again.
     */
    private void pollSamples() {
        try {
            pollSamplesImpl();
        } catch (Exception ex) {
            log.warn("Failed to poll traffic samples, will retry.", ex);
        }
    }

    private void pollSamplesImpl() {
        // Keyed by replication id so samples, which carry the id in their label, can be matched in
        // processSamples.
        final Map<String, ReplicationTrafficProjection> replications = new HashMap<>();
        for (ReplicationTrafficProjection r : replicationRepository.replicationTrafficProjection(runtimeConfig.localSite())) {
            replications.put(r.getReplicationId(), r);
        }
        // With no local replications, no sample could be attributed, so the replicators are not
        // contacted.
        if ( replications.isEmpty() )
            return;

        final Map<String, Long> byOwner = new HashMap<>();

        // One timestamp is shared by every series updated in this round.
        final long now = now();
        for (ReplicatorInfo info : replicatorRepo.findOnlineReplicators()) {
            if ( !info.site.equals(runtimeConfig.localSite())) {
                log.trace("Skipping replicator on remote site: {}", info);
                continue;
            }
            // A failing replicator only loses its own samples for this round, and the client is
            // released either way.
            try (ReplicatorPeerClient rtr = replicatorConnector.acquire(info)) {
                processSamples(now, replications, byOwner, info, rtr);
            } catch (Exception ex) {
                log.warn("Skipping traffic samples polling for replicator: " + info, ex);
            }
        }

        // Owner totals are written only after all replicators have been polled, so each owner gets
        // one summed value per round.
        for (Map.Entry<String, Long> entry : byOwner.entrySet()) {
            try {
                recordSample("OWNER:" + entry.getKey(), now, entry.getValue());
            } catch (Exception ex) {
                log.warn("Failed to record sample " + entry.getValue() + "@" + now +
                        " for owner " + entry.getKey());
            }
        }
    }

    private void processSamples(final long now,
                                final Map<String, ReplicationTrafficProjection> replications,
                                final Map<String, Long> byOwner,
                                final ReplicatorInfo rtrInfo,
                                final ReplicatorPeerClient rtr) {
        // Labels look like "INBOUND:<id>"; any label that does not split into exactly two parts is
        // ignored.
        for (TrafficSample sample : rtr.pollSamples()) {
            final String[] terms = sample.label.split(":");
            // <INBOUND|OUTBOUND>:<replication_id>
            if (terms.length != 2) {
                log.warn("Ignoring bad sample: {}", sample);
                continue;
            }
            // Any prefix other than "INBOUND", not only "OUTBOUND", is treated as outbound.
            final boolean incoming = "INBOUND".equals(terms[0]);
            final String gid = terms[1];

            final ReplicationTrafficProjection r = replications.get(gid);
            if (r == null) {
                log.warn("Discarding sample for unknown replication id: {}", gid);
                continue;
            }
            // Outbound bytes count only when reported by the source replicator of a replication
            // marked outgoing.
            if (r.getSourceReplicatorId().equals(rtrInfo.id) && r.isOutgoing() && !incoming) {
                recordSample(sample.label, now, sample.bytes);
                continue;
            }
            // Inbound bytes count only when reported by the destination replicator, and they also
            // feed the owner total; for example, 100 and 50 bytes for one owner give 150.
            if (r.getDestinationReplicatorId().equals(rtrInfo.id) && incoming) {
                recordSample(sample.label, now, sample.bytes);
                byOwner.compute(r.getOwner(), (k, v) -> v == null ? sample.bytes : v + sample.bytes);
                continue;
            }
            // Other combinations, such as an inbound sample reported by the source replicator, are
            // dropped.
            log.trace("Discarding sample: {} - {}", sample.label, sample.bytes);
        }
    }

    /**
     * Writes a zero into the INBOUND series at a time one day ahead, aligned down to a step
     * boundary. Failures are only logged.
     */
    public void recordFinalSample(String replicationId) {
        try {
            // Get now + 1 day.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);
            // Dividing milliseconds by step*1000 and multiplying by step gives aligned seconds;
            // for example, with step 300, 1700000123456 ms becomes 5666667 steps, which gives
            // 1700000100.
            long tomorrow = c.getTimeInMillis() / (step * 1000);
            tomorrow *= step;
            recordSample("INBOUND:" + replicationId, tomorrow, 0l);
        } catch (Exception ex) {
            log.warn("Failed to record final rrd sample for " + replicationId, ex);
        }
    }

    public DataPoints getReplicationSamples(String replicationId,
                                            Optional<Boolean> outbound,
                                            Optional<Interval> interval,
                                            Optional<Long> start,
                                            Optional<Long> end) {
        // The entity is only used to check that it exists; a replication missing here may still be
        // read if the deleted repository holds it for the caller, and otherwise
        // ReplicationNotFoundException is thrown.
        final ReplicationEntity replication = replicationRepository
                .findByIdAndOwner(replicationId, securityHolder.getPrincipal(), securityHolder.isAnyAdmin());
        if (replication == null) {
            // Not found anymore. Maybe it's deleted?
            log.warn("Querying traffic data for a replication that no longer exists: {}", replicationId);
            deletedReplicationRepo.findByIdAndOwner(replicationId,
                    securityHolder.getPrincipal(), securityHolder.isAnyAdmin())
                    .orElseThrow(() -> new ReplicationNotFoundException(replicationId));
        }

        // Without a direction the inbound series is read, giving a label such as "INBOUND:<id>".
        if (outbound.isEmpty()) outbound = Optional.of(false);
        String label = outbound.get() ? "OUTBOUND" : "INBOUND";
        label = label + ":" + replicationId;

        return getSamples(label, interval, start, end);
    }

    public DataPoints getSamples(String label,
                                 Optional<Interval> interval,
                                 Optional<Long> startOpt,
                                 Optional<Long> endOpt) {
        // TOTAL matches the consolidation function of every archive created in addArchives.
        return getSamples(label, interval, startOpt, endOpt, ConsolFun.TOTAL);
    }

    @EventListener(ContextRefreshedEvent.class)
    protected void startPolling() {
        if (step <= 0) {
            log.info("Disabling traffic accounting because rrdb.step={}", step);
            return;
        }

        // Falls back to 12 hours, the same as the property default.
        final long _gcInterval = ObjectUtil.parseLong(gcInterval, 3600L * 12);
        if (_gcInterval > 0)
            scheduler.scheduleWithFixedDelay( this::collectGarbage,
                               10 * 1000,
                    1000 * _gcInterval,
                               TimeUnit.MILLISECONDS);

        // The first poll comes one step after startup; a fixed delay means a slow poll pushes back
        // the next one instead of overlapping it.
        scheduler.scheduleWithFixedDelay(this::pollSamples,
                                         step * 1000,
                                         step * 1000,
                                         TimeUnit.MILLISECONDS);
    }
}
