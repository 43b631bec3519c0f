/*
 * Periodically reconciles the H4 manager's replications with those this cloud service knows about,
 * and refreshes the stored H4dm information. Once the Spring context is refreshed, work runs
 * immediately and then syncInterval minutes after each run ends. A run pages through the manager's
 * HBR-based and then DM-based replications. For each one whose external key marks it as a C4
 * replication but is absent from the repository snapshot taken at the start of the run, it asks
 * the manager to stop it. Every exception is caught and logged inside work.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.h4dm.DmReplicationHelper;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.spaf.DmReplicationQuery;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.spaf.ReplicationQuery;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.task.rest.model.ApiTask;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class ManagerSyncService {
    private static final Logger log = LoggerFactory.getLogger(ManagerSyncService.class);

    /**
     * Minutes between the end of one sync and the start of the next; the default is 10.
     */
    @Value("${manager.replications.sync.interval:10}")
    protected int syncInterval;

    @Autowired
    protected ScheduledExecutorService c4Scheduler;
    @Autowired
    protected ManagerConnector managerConnector;
    @Autowired
    protected VmReplicationRepo vmReplicationRepo;
    @Autowired
    protected ConfigService configService;
    @Autowired
    protected DmReplicationHelper dmReplicationHelper;
    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * When true, stopped HBR replications request DiskCleanup.REMOVE_ALL instead of AUTO. DM stops
     * take no cleanup option.
     */
    @Value("${remove.seed.disks:false}")
    protected boolean removeSeedDisks;

    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        c4Scheduler.scheduleWithFixedDelay(this::work, 0, syncInterval, TimeUnit.MINUTES);
    }

    private void work() {
        try {
            // Nothing is synced until the service reports itself configured. The run simply
            // returns and the schedule continues.
            if (!configService.isConfigured().isConfigured) {
                return;
            }
            log.info("Syncing replications with h4 manager..");
            // Read once per run; every page from the manager is compared against this same set.
            Set<String> c4ReplicationIds = vmReplicationRepo.allReplicationIds();
            try (ManagerClient manager = managerConnector.acquireAdmin()) {
                syncHbrBasedReplications(manager, c4ReplicationIds);
                syncDmBasedReplications(manager, c4ReplicationIds);

                // Only when cold migration is configured: the stored H4dm info is fetched again
                // from the manager, using the replicator id parsed from its sni. It is passed to
                // updateH4dmConfig only when it differs. A missing id or a null answer ends the
                // run there.
                if (runtimeConfig.isColdMigrationFeatureConfigured()) {
                    H4dmInfo h4dmInfo = runtimeConfig.getH4dmInfo();
                    UUID replicatorId = getIdFromSni(h4dmInfo.sni);
                    if (replicatorId == null) { // no replicator id in the sni, nothing to refresh
                        return;
                    }
                    H4dmInfo freshH4dmInfo = manager.getH4dmInfo(replicatorId);
                    if (freshH4dmInfo == null) {
                        return;
                    }
                    if (!h4dmInfo.equals(freshH4dmInfo)) {
                        configService.updateH4dmConfig(freshH4dmInfo);
                    }
                }
            }
        } catch (Exception e) {
            // Catching everything here matters. A ScheduledExecutorService cancels later runs of a
            // fixed-delay task once a run throws, so one failed sync would otherwise end syncing
            // for good.
            log.error("Unable to sync replications", e);
        }
    }

    private void syncDmBasedReplications(ManagerClient manager, Set<String> cloudReplicationIds) {
        DmReplicationQuery query = new DmReplicationQuery().withOffset(0);
        QueryResult<DmReplicationInfo> queryResult;
        do {
            queryResult = manager.getDmReplications(query);
            // The null-settings filter runs first so the later filters can read
            // settings.externalKey.
            queryResult.items.stream()
                    .filter(rn -> rn.settings != null)
                    .filter(rn -> isC4Replication(rn.settings.externalKey))
                    .filter(rn -> !cloudReplicationIds.contains(rn.settings.externalKey))
                    .forEach(rn -> stopDmReplication(manager, rn.id));

            // Example: if the manager returns pages of 100 from a total of 250, the offsets are 0,
            // 100 and 200. The third page has 50 items, and 200 + 50 is not below 250, so the loop
            // ends.
            query = query.withOffset(query.offset.get() + queryResult.items.size());
        } while (queryResult.offset + queryResult.items.size() < queryResult.total);
    }

    private void syncHbrBasedReplications(ManagerClient manager, Set<String> cloudReplicationIds) {
        ReplicationQuery query = new ReplicationQuery().withOffset(0);
        QueryResult<ReplicationInfo> queryResult;
        do {
            queryResult = manager.replications(query);
            queryResult.items.stream()
                    .filter(rn -> rn.settings != null)
                    .filter(rn -> isC4Replication(rn.settings.externalKey))
                    .filter(rn -> !cloudReplicationIds.contains(rn.settings.externalKey))
                    .forEach(rn -> stopReplication(manager, rn.id));

            query = query.withOffset(query.offset.get() + queryResult.items.size());
        } while (queryResult.offset + queryResult.items.size() < queryResult.total);
    }

    /**
     * isNotBlank is checked first, so a null key returns false instead of throwing.
     */
    private boolean isC4Replication(String externalKey) {
        return StringUtils.isNotBlank(externalKey) && externalKey.startsWith("C4-");
    }

    private void stopReplication(ManagerClient manager, String h4ReplicationId) {
        // Failures are logged without a stack trace and swallowed, so one replication that cannot
        // be stopped does not block the rest of the page. The stop task is not awaited; only its
        // id is logged.
        try {
            var stopTask = manager.stopReplication(h4ReplicationId,
                    removeSeedDisks ? DiskCleanup.REMOVE_ALL : DiskCleanup.AUTO);
            log.info("Stopping unknown h4 replication {} - manager task id = {}", h4ReplicationId, stopTask.id);
        } catch (Exception e) {
            log.warn("Unable to stop h4 replication {}", h4ReplicationId);
        }
    }

    private void stopDmReplication(ManagerClient manager, String h4ReplicationId) {
        try {
            ApiTask<Void> stopTask = manager.stopDmReplication(h4ReplicationId);
            log.info("Stopping unknown h4 dm replication {} - manager task id = {}", h4ReplicationId, stopTask.id);
        } catch (Exception e) {
            log.warn("Unable to stop h4 dm replication {}", h4ReplicationId);
        }
    }

    /**
     * Reads characters 3 to 38, which is 36 characters, the length of a UUID in its standard text
     * form. A blank sni returns null without logging. An sni shorter than 39 characters, or one
     * whose slice is not a valid UUID, makes substring or fromString throw, and that is logged and
     * turned into null.
     */
    public static UUID getIdFromSni(String sni) {
        if (StringUtils.isNotBlank(sni)) {
            try {
                return UUID.fromString(sni.substring(3, 39));
            } catch (Exception e) {
                log.warn("Sni does not have a uuid for id: {}", sni);
                return null;
            }
        }
        return null;
    }

}
