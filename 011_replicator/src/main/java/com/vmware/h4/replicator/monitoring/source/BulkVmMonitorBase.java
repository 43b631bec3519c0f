/*
 * Polls a batch of replicated VMs and hands changed or vanished ones to a subclass. pollAndUpdate
 * takes the replications from findReplications, resolves connection settings once per VC and
 * manager pair, and groups VM refs by settings and VC. processVcVms refreshes each group in a
 * parallel stream, diffs the results against the shared cache through differsFromKnownInfo, and
 * then overwrites the cache. Groups with neither changed nor missing VMs are dropped, and update
 * receives the rest. resetVmCache removes one entry, so the next poll compares that VM against no
 * known info.
 */
package com.vmware.h4.replicator.monitoring.source;

import com.vmware.h4.common.mdc.MDCFunctionWrapper;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.replicator.api.exceptions.FailedToAcquireVcConnection;
import com.vmware.h4.replicator.api.monitoring.VmRef;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.h4.replicator.vc.monitoring.VimEntityRefresher;
import com.vmware.h4.replicator.vc.monitoring.VmEntityDiffService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.util.MoRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * T is the per-VM info type that the refresher returns and the cache keeps between polls.
 */
public abstract class BulkVmMonitorBase<T extends EntityInfo> {
    private static final Logger log = LoggerFactory.getLogger(BulkVmMonitorBase.class);

    @Autowired
    @Qualifier("vmMonitorPollScheduler")
    protected ScheduledExecutorService scheduler;

    @Autowired
    protected SourceReplicationRepo replicationRepo;

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected VimEntityRefresher<T> refresher;

    @Autowired
    protected VmEntityDiffService vmEntityDiffSvc;

    /**
     * Holds the last info seen per VM, keyed by moref value and VC id. It is a concurrent map
     * because processVcVms writes it from parallel stream workers. Entries of VMs that later go
     * missing are not removed here, only through resetVmCache.
     */
    protected final Map<VmId, T> cache = new ConcurrentHashMap<>();

    protected void pollAndUpdate(){
        final Map<VcSettings, List<VmRef>> vcSettingsToVms = new HashMap<>();
        final Map<VcManagerPair, VlsiSettings> vcSettingsCache = new HashMap<>(); //We want to limit how many times we hit VC for connection info
        final Collection<Replication> replications = findReplications();

        for (final Replication replication : replications) {
            try {
                final VcManagerPair vcManager = new VcManagerPair(replication.vcId, replication.managerId);
                // Settings are fetched only on a cache miss, so five replications on the same VC
                // and manager cost one acquireMonitoringSettings call.
                VlsiSettings vlsiSettings = vcSettingsCache.get(vcManager);
                if (vlsiSettings == null) {
                    vlsiSettings = vcConnector.acquireMonitoringSettings(vcManager.managerId, vcManager.vcId);
                    vcSettingsCache.put(vcManager, vlsiSettings);
                }
                // This is the grouping key: replications share a group only when their settings
                // are equal and their VC ids match. Pairs served from the cache reuse one settings
                // object, so they land in the same group.
                final VcSettings vcSettings = new VcSettings(vlsiSettings, replication.vcId);
                List<VmRef> vms = vcSettingsToVms.get(vcSettings);
                if (vms == null) {
                    vms = new ArrayList<>();
                    vcSettingsToVms.put(vcSettings, vms);
                }
                final VmRef vmRef = new VmRef(replication.vmId, replication.vcId, replication.id);
                vms.add(vmRef);
            } catch (FailedToAcquireVcConnection e) {
                log.error("Unable to find VC", e);
            }
        }

        // This is checked after the loop. If every replication failed above, the map is empty, the
        // stream yields nothing, and the later check returns instead.
        if (replications.isEmpty()) {
            return; //nothing to do
        }

        // The group work runs on parallel stream threads, so each call to processVcVms goes
        // through MDCFunctionWrapper rather than a bare lambda.
        final MDCFunctionWrapper<Map.Entry<VcSettings, List<VmRef>>, VmUpdates<T>> procVcFunct =
                new MDCFunctionWrapper<>(entry -> this.processVcVms(entry.getKey(), entry.getValue()));

        // Groups run in parallel, with one refresh call per group. Groups whose refresh failed
        // come back with both lists empty and are filtered out here.
        final List<VmUpdates<T>> vmUpdates = vcSettingsToVms.entrySet().parallelStream().
                map(procVcFunct).
                filter(vmUpdate -> !vmUpdate.vmInfos.isEmpty() || !vmUpdate.missingVms.isEmpty()).
                collect(Collectors.toList());

        if (vmUpdates.isEmpty()) {
            return;
        }

        // The subclass receives only non-empty updates, plus every replication found this poll,
        // including those skipped for missing settings.
        update(vmUpdates, replications);
    }

    /**
     * Supplies the replications to poll; an empty result makes pollAndUpdate return without
     * contacting any VC.
     */
    protected abstract Collection<Replication> findReplications();

    /**
     * Called at most once per poll, after all groups have been refreshed and the cache updated.
     */
    protected abstract void update(List<VmUpdates<T>> vmUpdates, final Collection<Replication> replications);

    // Implementation

    protected VmUpdates processVcVms(final VcSettings vcSettings, final List<VmRef> vmRefs) {
        // Refreshes one group with a single call. A vmId that occurs more than once in a group is
        // kept once, with its first ref.
        final Map<String, VmRef> vmIdToVmRef = vmRefs.stream().collect(Collectors.toMap(ref -> ref.vmId, ref -> ref, (first, second) -> first));
        final String vcId = vcSettings.vcId;

        List<T> vmInfos;

        try {
            // Only VM ids are sent; each becomes a VirtualMachine moref with the id as its value.
            final List<ManagedObjectReference> vmMorefs = vmIdToVmRef.keySet().stream().map(vmId -> new MoRef(VirtualMachine.class, vmId)).collect(Collectors.toList());
            vmInfos = refresher.refresh(vcSettings.vlsiSettings, vmMorefs);
        } catch (Exception e) {
            log.error("Unable to poll VC {} for VM hardware changes.", vcId, e);
            return new VmUpdates(Collections.emptyList(), Collections.emptyList(), null);
        }

        // A VM counts as found when a returned info's moref value matches its id. For example,
        // refs vm-1, vm-2, vm-1 collapse to vm-1 and vm-2; if only vm-1 comes back, missingVmRefs
        // holds the ref of vm-2.
        final Set<String> foundVms = vmInfos.stream().map(vmInfo -> vmInfo.getKey().moref.getValue()).collect(Collectors.toSet());
        final List<VmRef> missingVmRefs = vmIdToVmRef.entrySet().stream().
                filter(entry -> !foundVms.contains(entry.getKey())).
                map(entry -> entry.getValue()).collect(Collectors.toList());

        // The diff must run before the cache write below; in the other order, each info would be
        // compared with itself. knownInfo is null the first time a VM is seen or after
        // resetVmCache.
        final List<T> newInfos = vmInfos.stream().
                filter(newInfo -> differsFromKnownInfo(newInfo, cache.get(new VmId(newInfo.getKey().moref.getValue(), vcId)))).
                collect(Collectors.toList());

        // Every returned info is stored, changed or not. The key includes the VC, so equal moref
        // values from two VCs don't collide.
        vmInfos.forEach(vmInfo -> cache.put(new VmId(vmInfo.getKey().moref.getValue(), vcId), vmInfo));

        return new VmUpdates(newInfos, missingVmRefs, vcId);
    }

    /**
     * Decides whether newInfo is reported; knownInfo may be null.
     */
    protected abstract boolean differsFromKnownInfo(final T newInfo, final T knownInfo);

    /**
     * Makes the VM's next refreshed info be compared against null instead of the last seen info.
     */
    public void resetVmCache(final String vmId, final String vcId) {
        cache.remove(new VmId(vmId, vcId));
    }

    /**
     * Catches Throwable, Errors included, so a failure is logged and not propagated to the caller.
     */
    protected void safeCall(final Runnable r) {
        try {
            r.run();
        } catch (final Throwable t) {
            log.error("Unexpected failure during vm monitoring. Will try again later", t);
        }
    }

    /**
     * The session is closed when the consumer returns or throws.
     */
    protected void withSystemSession(final Consumer<SystemSession> consumer) {
        try  (SystemSession s = new SystemSession()) {
            consumer.accept(s);
        }
    }

    // Types

    protected static class Replication {
        /**
         * Value type: equals and hashCode cover all four fields.
         */
        public final String id;
        public final String vcId;
        public final String vmId;
        public final UUID managerId;

        public Replication(final String id, final String vcId, final String vmId, final UUID managerId) {
            this.id = id;
            this.vcId = vcId;
            this.vmId = vmId;
            this.managerId = managerId;
        }

        @Override public String toString() {
            return "Replication{" + "id='" + id + '\'' + ", vcId='" + vcId + '\'' + ", vmId='" + vmId
                    + '\'' + ", managerId=" + managerId + '}';
        }

        @Override public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final Replication that = (Replication) o;
            return Objects.equals(id, that.id)
                    && Objects.equals(vcId, that.vcId)
                    && Objects.equals(vmId, that.vmId)
                    && Objects.equals(managerId, that.managerId);
        }

        @Override public int hashCode() {
            return Objects.hash(id, vcId, vmId, managerId);
        }
    }

    /**
     * Group key in pollAndUpdate. Equality depends on VlsiSettings.equals as well as on the VC id.
     */
    protected static class VcSettings {
        public final VlsiSettings vlsiSettings;
        public final String vcId;

        public VcSettings(VlsiSettings vlsiSettings, final String vcId) {
            this.vlsiSettings = vlsiSettings;
            this.vcId = vcId;
        }

        @Override public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final VcSettings that = (VcSettings) o;

            if (vlsiSettings != null ? !vlsiSettings.equals(that.vlsiSettings) : that.vlsiSettings != null)
                return false;
            return vcId != null ? vcId.equals(that.vcId) : that.vcId == null;

        }

        @Override public int hashCode() {
            int result = vlsiSettings != null ? vlsiSettings.hashCode() : 0;
            result = 31 * result + (vcId != null ? vcId.hashCode() : 0);
            return result;
        }
    }

    /**
     * Cache key pairing a moref value with its VC id.
     */
    protected static class VmId {
        public final String vmId;
        public final String vcId;

        public VmId(final String vmId, final String vcId) {
            this.vmId = vmId;
            this.vcId = vcId;
        }

        @Override public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final VmId that = (VmId) o;

            if (vmId != null ? !vmId.equals(that.vmId) : that.vmId != null)
                return false;
            return vcId != null ? vcId.equals(that.vcId) : that.vcId == null;

        }

        @Override public int hashCode() {
            int result = vmId != null ? vmId.hashCode() : 0;
            result = 31 * result + (vcId != null ? vcId.hashCode() : 0);
            return result;
        }
    }

    protected static class VmUpdates<T> {
        public final List<T> vmInfos;
        public final List<VmRef> missingVms;
        /**
         * Null when the group's refresh failed.
         */
        public final String vcId;

        public VmUpdates(final List<T> vmInfos, final List<VmRef> missingVms, final String vcId) {
            this.vmInfos = vmInfos;
            this.missingVms = missingVms;
            this.vcId = vcId;
        }
    }

    /**
     * Per-poll key for the settings cache in pollAndUpdate; one VC reached through two managers
     * yields two entries.
     */
    protected static class VcManagerPair {
        public final String vcId;
        public final UUID managerId;

        public VcManagerPair(final String vcId, final UUID managerId) {
            this.vcId = vcId;
            this.managerId = managerId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((managerId == null) ? 0 : managerId.hashCode());
            result = prime * result + ((vcId == null) ? 0 : vcId.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final VcManagerPair other = (VcManagerPair) obj;
            if (managerId == null) {
                if (other.managerId != null)
                    return false;
            } else if (!managerId.equals(other.managerId))
                return false;
            if (vcId == null) {
                if (other.vcId != null)
                    return false;
            } else if (!vcId.equals(other.vcId))
                return false;
            return true;
        }
    }
}
