/*
 * Polls each active, monitored replication's state from its VC every pollInterval milliseconds and
 * pushes the states, grouped by manager, through sendStatesToManager. pollVms walks the
 * replications one after another. pollVm queries HbrManager for each VM under a per-replication
 * lock and stamps each state with a rising version from the shared stateId counter. Replications
 * that keep reporting a non-syncing state past lastSeenSyncingTimeout have monitoring switched
 * off. Certain VC faults either disable monitoring or mark the filter unconfigured.
 */
package com.vmware.h4.replicator.monitoring.source;

import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.replicator.api.replication.source.ProgressInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.monitoring.AbstractReplicationMonitor;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.util.EqualityLock;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ReplicationVmFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * This class monitors replications, and pushes state to the manager
 */
@Service
public class SourceGroupMonitor extends AbstractReplicationMonitor<SourceReplicationState> {

    private static final Logger log = LoggerFactory.getLogger(SourceGroupMonitor.class);

    @Autowired
    protected SourceReplicationRepo sourceReplicationRepo;

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    private RuntimeConfigBase runtimeConfig;

    /**
     * How long since the last SYNCING poll, before we stop polling and assume
     * that replication will stay at NOT_SYNCING.
     */
    @Value("${source.replication.monitor.syncing.state.timeout:60000}")
    protected long lastSeenSyncingTimeout;

    @Value("${source.replication.monitor.poll.interval:5000}")
    protected long pollInterval;

    /**
     * Source of the per-replication locks taken in pollVm.
     */
    private final EqualityLock lock = new EqualityLock();

    /**
     * Shared counter, read and incremented only inside synchronized(this), so each state gets a
     * distinct, increasing version.
     */
    private long stateId = 0L;

    public void pollVms() {
        try {

            final Map<UUID, List<SourceReplicationState>> statesPerManager = new HashMap<>();

            final long now = System.currentTimeMillis();
            final List<String> stillSyncing = new ArrayList<>();
            final List<String> notSyncing = new ArrayList<>();

            // Replications with needsMonitoring false are neither polled nor reported. A null
            // state from pollVm, meaning a failed query, is skipped entirely.
            sourceReplicationRepo.findAllActive().stream().filter(r -> r.needsMonitoring).forEach(replication -> {
                final SourceReplicationState newState = pollVm(replication);
                if (newState != null) {
                    if (newState.isSyncing()) {
                        stillSyncing.add(replication.id);
                    } else if (now - replication.lastSeenSyncing > lastSeenSyncingTimeout) {
                        notSyncing.add(replication.id);
                    }

                    List<SourceReplicationState> states = statesPerManager.get(replication.managerId);
                    if (states == null) {
                        states = new ArrayList<>();
                        statesPerManager.put(replication.managerId, states);
                    }
                    states.add(newState);
                }
            });

            // Repo writes happen after the loop, and all of them share the single now taken before
            // polling.
            for (String replicationId : stillSyncing) {
                log.trace("Replication {} is syncing", replicationId);
                sourceReplicationRepo.update(replicationId, r -> r.withLastSeenSyncing(now));
            }

            for (String replicationId : notSyncing) {
                log.trace("Replication {} is no longer syncing", replicationId);
                sourceReplicationRepo.update(replicationId, r -> r.withMonitoring(false));
            }

            // The lambda chooses the call made on each manager, passing that manager's states.
            sendStatesToManager(statesPerManager, (mgr, states) -> mgr.replicatorSourceState(states));
        } catch (final Exception e) {
            log.warn("Unable to poll source filter state (will retry later)", e);
        }
    }

    public SourceReplicationState pollVm(final SourceReplication replication) {
        ReentrantLock groupLock;
        final long stateVersion;

        // Lock lookup and version increment happen together atomically. The version is assigned
        // before waiting for the lock, so it follows call order, not completion order.
        synchronized (this) {
            groupLock = lock.getLock(replication.id);
            stateVersion = stateId++;
        }

        // Serialize polling of the same replication
        groupLock.lock();
        try {

            // The connection is closed when the query finishes, before the lock is released in
            // finally.
            try (final VcConnection vcConn = vcConnector.acquireMonitoringConnection(replication.managerId, replication.vcId)) {
                final ManagedObjectReference vmRef = new MoRef(VirtualMachine.class, replication.vmId);

                final ServiceInstance vcSi = (ServiceInstance) vcConn.createStub(ServiceInstance.class, "ServiceInstance");
                // The HbrManager moref is read from the VC's internal content rather than using a
                // fixed name.
                final HbrManager filterMgr = (HbrManager) vcConn.createStub(HbrManager.class, vcSi.retrieveInternalContent().getHbrManager());

                final HbrManager.ReplicationVmInfo info = filterMgr.queryReplicationState(vmRef);

                ProgressInfo progressInfo = null;
                if (info.getProgressInfo() != null) {
                    progressInfo = new ProgressInfo(
                            info.getProgressInfo().getProgress(),
                            info.getProgressInfo().getBytesTransferred(),
                            info.getProgressInfo().getBytesToTransfer(),
                            info.getProgressInfo().getChecksumTotalBytes(),
                            info.getProgressInfo().getChecksumComparedBytes()
                    );
                }

                // valueOf throws on a state string the enum lacks; that lands in the generic
                // catch, and the poll returns null.
                return new SourceReplicationState(
                        replication.id,
                        SourceReplicationState.State.valueOf(info.getState()),
                        progressInfo,
                        stateVersion,
                        runtimeConfig.getRuntimeId()
                );
            }
        } catch (final ManagedObjectNotFound e) {
            log.error("VM not found {}@{}", replication.vmId, replication.vcId, e);

            // The filter is marked unconfigured only when the missing object is this VM, not some
            // other object such as the HbrManager.
            if (replication.vmId.equals(e.getObj().getValue())) {
                setFilterUnconfigured(replication.id);
            }

        } catch (final ReplicationVmFault e) {
            log.error("VM replication error {}@{}", replication.vmId, replication.vcId, e);
            // A replication fault disables further monitoring of this replication, and pollVms
            // drops its null state.
            sourceReplicationRepo.update(replication.id, r -> r.withMonitoring(false));

        } catch (final Exception e) {
            log.error("Unable to query state for {}@{}", replication.vmId, replication.vcId, e);

        } finally {
            if (groupLock.isHeldByCurrentThread()) {
                groupLock.unlock();
            }
        }

        // Every failure path ends here; pollVms treats null as no state for this poll.
        return null;
    }

    protected void setFilterUnconfigured(final String replicationId) {
        log.debug("Setting filter unconfigured for replication {}", replicationId);

        // The repo write runs inside a system session, which is closed afterwards.
        try (final SystemSession unused = new SystemSession()) {
            sourceReplicationRepo.setFilterUnconfigured(replicationId);
        }
    }

    /**
     * Polling starts once the context is refreshed: the first run is immediate, and each later run
     * starts pollInterval milliseconds after the previous one ends. pollVms catches Exception
     * itself, so a failed run doesn't end the schedule.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void initialize() {
        // Start polling
        scheduler.scheduleWithFixedDelay(() -> pollVms(), 0, pollInterval, TimeUnit.MILLISECONDS);
    }
}
