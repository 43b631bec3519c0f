/*
 * Keeps the replicator's trusted NFC host list in each vCenter in line with the datastores that
 * replications use, through two scans scheduled when the context is refreshed. The enable scan
 * walks each manager's used datastores per vc and refreshes them to find the hosts that mount
 * them. It then enables NFC on those hosts and pushes the datastores' crypto keys. The disable
 * scan builds the same vc-to-hosts map and compares it with the current trusted hosts and the
 * banned list, disabling hosts that are banned or no longer mount a used datastore. Both scans
 * resolve datastores through getDsInfos, which needs a monitoring connection for the manager and
 * vc.
 */
package com.vmware.h4.replicator.monitoring.host;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.model.HostInfo;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.api.model.TrustedHost;
import com.vmware.h4.replicator.monitoring.vc.datastore.DatastoreEntityInfo;
import com.vmware.h4.replicator.monitoring.vc.datastore.DatastoreRefresher;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.util.MoRef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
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

/**
 * Service used for enabling or disabling nfc hosts.
 */
@Service
public class NfcHostEnabler {
    private static final Logger log = LoggerFactory.getLogger(NfcHostEnabler.class);

    /**
     * Executor on which initialize schedules both scans.
     */
    @Autowired
    @Qualifier("hostMonitorPollScheduler")
    private ScheduledExecutorService scheduler;

    @Autowired
    private VcConnector vcConnector;

    @Autowired
    private DatastoreRefresher datastoreRefresher;

    @Autowired
    private DestinationReplicationRepo destinationReplicationRepo;

    @Autowired
    private ManagerRepo managerRepo;

    @Autowired
    private NfcHostManagerService nfcHostManagerService;

    /**
     * Fixed delay in milliseconds between enable scans, 30000 unless the property is set; the
     * disable interval below works the same way with a 60000 default.
     */
    @Value("${nfc.scanforhoststoenable.interval:30000}")
    private long scanForHostsToEnableInterval;

    @Value("${nfc.scanforhoststodisable.interval:60000}")
    private long scanForHostsToDisableInterval;

    /**
     * Updates the replicator trusted host list in all vCenter attached to managers by removing those who are not
     * used by any replications.
     */
    public void scanForHostsToDisable() {
        log.debug("Scanning for hosts to disable...");

        try {
            // Initialize data structures
            Map<String /* vcId */, Set<String> /* hostsId */> vcIdToHostsIdsInUse = getHostsInUse();
            // Each entry carries a vc id and a host id; only hosts listed here are candidates for
            // removal, so this method never disables a host that is absent from the list.
            List<HostInfo> trustedHosts = nfcHostManagerService.getHbrTrustedHosts();

            List<TrustedHost> bannedHosts = nfcHostManagerService.bannedHosts();

            // Select hosts that need to be removed from HBR trusted host list
            Map<String, Set<String>> vcIdToHostsIdsToRemove = new HashMap<>();
            for (HostInfo trustedHost : trustedHosts) {
                // A ban wins over use, so a banned host is removed even while a replication still
                // needs it; contains relies on TrustedHost.equals matching a new instance built
                // from the same vc and host ids.
                boolean isBanned = bannedHosts.contains(new TrustedHost(trustedHost.vcId, trustedHost.hostId));
                // The containsKey check covers vcs with no entry, whose get would return null; for
                // them every trusted host counts as unused. Example: with in-use map
                // {vc1=[host-1]}, trusted (vc1, host-1) stays, while (vc1, host-2) and (vc2,
                // host-3) are both selected for removal.
                boolean hostInUse = vcIdToHostsIdsInUse.containsKey(trustedHost.vcId)
                        && vcIdToHostsIdsInUse.get(trustedHost.vcId).contains(trustedHost.hostId);

                if (isBanned || !hostInUse) {
                    Set<String> hostsToRemove = vcIdToHostsIdsToRemove.computeIfAbsent(trustedHost.vcId, k -> new HashSet<>());
                    hostsToRemove.add(trustedHost.hostId);
                }
            }

            log.trace("vc ids to hosts ids that will be removed: '{}'", vcIdToHostsIdsToRemove);

            // Remove the selected hosts based on the vc they belong
            for (String vcId : vcIdToHostsIdsToRemove.keySet()) {
                // Use every manager that can successfully acquire a connection to the vc
                for (ManagerPeer manager : managerRepo.findAll()) {
                    try {
                        // Throws when this manager cannot reach the vc; the outer catch for this
                        // manager logs it and the next manager is tried.
                        VlsiSettings vcSettings = vcConnector.acquireMonitoringSettings(manager.id, vcId);

                        // Abort the whole scan while any replication is still moving its replica files.
                        long movingReplica = destinationReplicationRepo.countByMovingReplica();
                        // Checked per vc and manager after a connection succeeds, before any host
                        // of that vc is disabled.
                        if (movingReplica > 0) {
                            log.info("Skipping disable of nfc hosts. Found {} replications with " +
                                    "moving replica files. Will try again later.", movingReplica);
                            return;
                        }

                        for (String hostIdToRemove : vcIdToHostsIdsToRemove.get(vcId)) {
                            try {
                                // A failure on one host is only trace-logged and the remaining
                                // hosts are still tried.
                                nfcHostManagerService.disableNfcHost(vcId, hostIdToRemove, vcSettings);
                                log.debug("Disabled nfc host '{}' from '{}'", hostIdToRemove, vcId);
                            } catch (Exception e) {
                                log.trace("Failed to disable nfc host '{}' from vc '{}'", hostIdToRemove, vcId, e);
                            }
                        }
                    } catch (Exception e) {
                        log.trace("Failed to acquire monitoring settings for vc '{}' using manager '{}'", vcId, manager.id, e);
                    }
                }
            }
        } catch (Exception e) {
            // getHostsInUse and the trusted and banned lookups run before any disable, so a
            // failure in them ends this run with nothing disabled. Catching everything also keeps
            // scheduleWithFixedDelay from cancelling later runs, which it does when a task throws.
            log.warn("Unhandled exception", e);
        }
    }

    /**
     * Updates the replicator trusted host list in all vCenter attached to managers by adding the new selected hosts.
     */
    public void scanForHostsToEnable() {
        log.debug("Scanning for hosts to enable...");

        try {
            for (ManagerPeer manager : managerRepo.findAll()) {
                // A vc whose datastore info cannot be read is logged and skipped, so the scan
                // goes on with the remaining vcs and managers.
                Map<String /* vcId */, Map<String, Set<CryptoKey>>> usedDatastores = destinationReplicationRepo.getUsedDatastores(manager.id);
                for (Map.Entry<String, Map<String, Set<CryptoKey>>> entry : usedDatastores.entrySet()) {
                    String vcId = entry.getKey();
                    Map<String, Set<CryptoKey>> dsToCryptoKeys = entry.getValue();
                    if (log.isTraceEnabled()) {
                        log.trace("Datastores in use for vc {} - {}", vcId, dsToCryptoKeys.keySet());
                    }
                    List<DatastoreEntityInfo> dsInfos;
                    try {
                        dsInfos = getDsInfos(manager.id, vcId, dsToCryptoKeys.keySet());
                    } catch (Exception e) {
                        log.error("Failed to get datastore info for vc '{}' using manager '{}'", vcId, manager.id, e);
                        continue;
                    }
                    // Keys are pushed after NFC is enabled; each of the two steps catches failures
                    // of its own service calls, so a failed enable does not stop the key push.
                    enableNfc(manager.id, vcId, dsInfos);
                    pushCryptoKeys(manager.id, vcId, dsInfos, dsToCryptoKeys);
                }
            }
        } catch (Exception e) {
            // A failure listing managers or reading a manager's used datastores ends this run, and
            // the remaining managers wait for the next scheduled run.
            log.error("Failed while enabling NFC hosts.", e);
        }
    }

    /**
     * Collects, starting from all replications, required information about datastores and hosts.
     *
     * @return A multimap which holds, for each VC, the set of host identifiers which are the destination for some
     * replications.
     */
    private Map<String /* vcId */, Set<String> /* hostsId */> getHostsInUse() {
        // Host ids are moref values merged across managers, so a vc reached through several
        // managers gets one combined set. A vc is only added when its refresh returns at least one
        // datastore; with an empty result the vc has no entry and the disable scan treats all its
        // trusted hosts as unused.
        Map<String /* vcId */, Set<String> /* hostsId */> vcIdToHostsIds = new HashMap<>();
        for (ManagerPeer manager : managerRepo.findAll()) {
            Map<String /* vcId */, Map<String /* dsId */, Set<CryptoKey>>> usedDatastores = destinationReplicationRepo.getUsedDatastores(manager.id);
            for (Map.Entry<String /* vcId */, Map<String /* dsId */, Set<CryptoKey>>> entry : usedDatastores.entrySet()) {
                // Get datastore moref from H4
                String vcId = entry.getKey();
                Map<String, Set<CryptoKey>> dsToCryptoKeys = entry.getValue();

                // Not wrapped in a try, so one unreachable vc makes this method throw and the
                // disable scan stops, rather than treating that vc's hosts as unused.
                List<DatastoreEntityInfo> dsInfos = getDsInfos(manager.id, vcId, dsToCryptoKeys.keySet());

                // Collect the hosts mounting each datastore.
                for (DatastoreEntityInfo dsInfo : dsInfos) {
                    Set<String> hostsIds = vcIdToHostsIds.computeIfAbsent(vcId, k -> new HashSet<>());
                    for (ManagedObjectReference hostMoRef : dsInfo.hosts) {
                        hostsIds.add(hostMoRef.getValue());
                    }
                }
            }
        }
        return vcIdToHostsIds;
    }

    /**
     * Throws when no monitoring connection can be acquired; the disable scan relies on this to
     * abort.
     */
    protected List<DatastoreEntityInfo> getDsInfos(UUID managerId, String vcId, Set<String> dsIds) {
        VlsiSettings conSettings = vcConnector.acquireMonitoringSettings(managerId, vcId);
        // Each id is wrapped as a Datastore moref before the refresh, so the ids must be datastore
        // moref values.
        List<DatastoreEntityInfo> dsInfos = datastoreRefresher.refresh(conSettings, dsIds.stream()
                .map(moId -> new MoRef(Datastore.class, moId)).collect(Collectors.toList()));
        return dsInfos;
    }

    protected void enableNfc(UUID managerId, String vcId, List<DatastoreEntityInfo> dsInfos) {
        // Collected into a set so a host that mounts several used datastores is enabled once.
        Set<ManagedObjectReference> hostRefs = new HashSet<>();
        dsInfos.forEach(dsInfo -> hostRefs.addAll(dsInfo.hosts));
        if (log.isTraceEnabled()) {
            log.trace("Hosts to enable {}", hostRefs);
        }
        for (ManagedObjectReference host : hostRefs) {
            try {
                nfcHostManagerService.enableNfcHost(managerId, vcId, host.getValue());
            } catch (BadUserInput e) {
                log.trace("Cannot enable banned host", e);
            } catch (Exception e) {
                log.error("Failed to enable nfc host {} in {} ", host.getValue(), vcId, e);
            }
        }
    }

    protected void pushCryptoKeys(UUID managerId, String vcId, List<DatastoreEntityInfo> dsInfos, Map<String /* dsId */, Set<CryptoKey>> dsToCryptoKeys) {
        if (log.isTraceEnabled()) {
            log.trace("Pushing crypto keys to hosts mounted to {}", dsToCryptoKeys.keySet());
        }
        Map<String, DatastoreEntityInfo> dsToInfo =
                dsInfos.stream().collect(Collectors.toMap(info -> info.key.moref.getValue(), info -> info));
        try {
            nfcHostManagerService.pushCryptoKeys(managerId, vcId, dsToInfo, dsToCryptoKeys);
        } catch (Exception e) {
            log.error("Failed to push crypto keys to hosts mounted to {} in {} ", dsToCryptoKeys.keySet(), vcId, e);
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void initialize() {
        // Both scans start at once; with fixed delay each next run starts the interval after the
        // previous run ends, so runs of the same scan never overlap.
        scheduler.scheduleWithFixedDelay(() -> scanForHostsToEnable(), 0, scanForHostsToEnableInterval, TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(() -> scanForHostsToDisable(), 0, scanForHostsToDisableInterval, TimeUnit.MILLISECONDS);
    }
}
