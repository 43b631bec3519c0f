/*
 * Keeps an in-memory list of replications for usage metering, gathered from online non-provider
 * peers and from the local replication repository. The list lives in a volatile field. It is
 * filled on first read while still null, and on V2V provider deployments a scheduled task rebuilds
 * it after the context refreshes. Each rebuild builds a new list and then swaps the reference, so
 * readers get either the old list or the new one whole.
 */
package com.vmware.h4.manager.billing;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.manager.api.billing.UMReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.spaf.ReplicationQuery;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.jpa.ReplicationRepository;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class UsageMeterReplicationsCache {
    private static final Logger log = LoggerFactory.getLogger(UsageMeterReplicationsCache.class);
    @Autowired
    protected PeerRepo peerRepo;
    @Autowired
    protected ManagerPeerConnector peerConnector;
    @Autowired
    protected ReplicationRepository replicationRepo;
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    @Qualifier("umScheduler")
    protected ScheduledExecutorService scheduler;
    /**
     * Delay between scheduled rebuilds; the default 1800000 ms is 30 minutes.
     */
    @Value("${um.replications.poll.interval:1800000}")
    protected long pollInterval;

    // Cached data
    protected volatile List<UMReplicationInfo> replications;

    /**
     * While the field is null the rebuild runs on the caller's thread; callers arriving together
     * may each rebuild, and the last assignment wins.
     */
    public List<UMReplicationInfo> getReplications() {
        if (replications == null) {
            log.debug("Replications cache not yet initialized... refreshing...");
            return refresh();
        } else {
            return replications;
        }
    }

    private List<UMReplicationInfo> retrieveReplications() {
        List<UMReplicationInfo> replications = new ArrayList<>();
        List<ManagerPeerInfo> peers = peerRepo.findOnlinePeers();
        // Covers every known peer, online or not, mapping site to provider flag; it is used only
        // to set the source flag of local replications.
        Map<String, Boolean> siteDeployments = peerRepo.all().stream().collect(Collectors.toMap(k -> k.site, v -> v.isProviderDeployment));
        for (ManagerPeerInfo peerInfo : peers) {
            // Provider peers are never queried, so only non-provider peers contribute remote
            // replications.
            if (!peerInfo.isProviderDeployment) {
                try (ManagerPeerClient peer = peerConnector.acquire(peerInfo)) {
                    ReplicationQuery query = new ReplicationQuery();
                    query.withOffset(0);

                    QueryResult<ReplicationInfo> queryResult;
                    // Pages until the reported offset plus page size reaches the total, e.g. total
                    // 250 with pages of 100 reads offsets 0, 100 and 200 and stops.
                    do {
                        log.trace("Asking peer {} for replications query {}", peerInfo.site, query);
                        queryResult = peer.replications(query);
                        // Remote entries are marked with this manager's deployment type as source
                        // and the peer's as destination.
                        replications.addAll(queryResult.items.stream().map(r -> toUmReplicationInfo(r, runtimeConfig.isProviderDeployment(), peerInfo.isProviderDeployment)).collect(Collectors.toList()));
                        // The next offset is the current one plus the items just received, e.g.
                        // 100 after a first page of 100.
                        query = query.withOffset(query.offset.get() + queryResult.items.size());
                    } while (queryResult.offset + queryResult.items.size() < queryResult.total);
                } catch (Exception e) {
                    // A failing peer is only logged. Items already added from its earlier pages
                    // stay in the list, so the result can be partial.
                    log.warn("Unable to connect to peer: " + peerInfo.site);
                }
            }
        }
        // Add local replications
        List<UMReplicationInfo> localRepplications = replicationRepo.findAll().stream()
                .map(r -> toUmReplicationInfo(r.toReplicationInfo(), siteDeployments.get(r.getSettings().getSourceReplicator().getSite()), runtimeConfig.isProviderDeployment()))
                .collect(Collectors.toList());

        // Local entries go after the peer entries. Their source flag is looked up by the source
        // replicator's site, and their destination flag is this manager's.
        replications.addAll(localRepplications);

        return replications;
    }

    /**
     * Copies id, source and destination sites, vcId, vmId, migration flag and owner, and adds the
     * two provider flags given by the caller.
     */
    protected UMReplicationInfo toUmReplicationInfo(ReplicationInfo replication, boolean providerSource, boolean providerDestination) {
        return new UMReplicationInfo(
                replication.id,
                replication.settings.sourceLocation.site,
                replication.settings.destinationLocation.site,
                replication.settings.vcId,
                replication.settings.vmId,
                replication.settings.isMigration,
                providerSource,
                providerDestination,
                replication.owner);
    }

    /**
     * Assigns the field and returns that same list, so first-read callers and later readers share
     * it.
     */
    private List<UMReplicationInfo> refresh() {
        log.trace("Collecting peer replications");
        return replications = retrieveReplications();
    }

    /**
     * Only V2V provider deployments poll: the first run is after 5000 ms, then each run waits
     * pollInterval after the last one ends. Elsewhere the cache is filled once on first read and
     * not rebuilt.
     */
    @EventListener(ContextRefreshedEvent.class)
    protected void startPolling() {
        if (runtimeConfig.isV2V() && runtimeConfig.isProviderDeployment()) {
            scheduler.scheduleWithFixedDelay(this::refresh,
                    5000,
                    pollInterval,
                    TimeUnit.MILLISECONDS);
        }
    }
}
