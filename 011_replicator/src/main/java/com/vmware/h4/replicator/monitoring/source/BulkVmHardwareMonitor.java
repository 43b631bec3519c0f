/*
 * Polls the VMs of active replications for hardware and configuration changes and reports them to
 * the managers that own those replications. The overridden hooks supply the replications to watch,
 * the change test and the update step. The update step turns changed VM entities into VmConfigInfo
 * records, gathers VMs reported missing, groups both by manager and notifies every manager
 * concerned in parallel. Entries in the inherited cache are evicted when a send fails or reset
 * runs, so those VMs are reported again.
 */
package com.vmware.h4.replicator.monitoring.source;

import com.vmware.h4.common.mdc.MDCFunctionWrapper;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.SourceVmsChangedRequest;
import com.vmware.h4.replicator.api.inventory.VmPowerState;
import com.vmware.h4.replicator.api.monitoring.VirtualHardwareInfo;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.monitoring.VmRef;
import com.vmware.h4.replicator.monitoring.vc.vm.VmEntityInfo;
import com.vmware.h4.replicator.services.ManagerConnector;
import com.vmware.h4.replicator.vc.monitoring.VmEntityDiffService;
import com.vmware.vim.binding.vim.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * This service is responsible for monitoring 'hardware' aspects of a vm,
 * here all these vm have a single session and are queried at once.
 */
@Service
public class BulkVmHardwareMonitor extends BulkVmMonitorBase<VmEntityInfo> {
    private static final Logger log = LoggerFactory.getLogger(BulkVmHardwareMonitor.class);

    @Autowired
    protected VmEntityDiffService vmEntityDiffSvc;

    @Autowired
    protected ManagerConnector managerConnector;

    /**
     * Fixed delay between polls in milliseconds, 5000 by default.
     */
    @Value("${vc.monitoring.vmhw:5000}")
    protected long pollInterval;

    @Override
    protected Collection<Replication> findReplications() {
        // Only active replications are watched; each is reduced to its id, vc, vm and owning
        // manager, which update later uses to route changes.
        return replicationRepo.findAllActive().stream()
                .map(r -> new Replication(r.id, r.vcId, r.vmId, r.managerId))
                .collect(Collectors.toList());
    }

    @Override
    protected void pollAndUpdate() {
        log.debug("Polling VMs for HW changes");
        super.pollAndUpdate();
    }

    @Override
    protected void update(List<VmUpdates<VmEntityInfo>> vmUpdates, Collection<Replication> replications) {
        // Two lookups: vm plus vc to the VmRef that carries the replication id, and VmRef to the
        // owning manager used for grouping. A second replication of the same vm in the same vc
        // overwrites the first in vmIdToVmRef.
        Map<VmId, VmRef> vmIdToVmRef = new HashMap<>();
        Map<VmRef, UUID> vmsToManagers = new HashMap<>();

        for (Replication replication : replications) {
            VmRef vmRef = new VmRef(replication.vmId, replication.vcId, replication.id);
            vmsToManagers.put(vmRef, replication.managerId);
            vmIdToVmRef.put(new VmId(vmRef.vmId, replication.vcId), vmRef);
        }

        List<VmConfigInfo> vmConfigs = new ArrayList<>();
        for (VmUpdates<VmEntityInfo> updatedVms : vmUpdates) {
            String vcId = updatedVms.vcId;
            // Entities that fail conversion come back as null and are dropped here.
            vmConfigs.addAll(updatedVms.vmInfos.stream()
                    .map(vmInfo -> vmEntityToInfo(vmInfo, vcId, vmIdToVmRef))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }

        // Missing VMs already arrive as VmRefs and are passed on without conversion.
        List<VmRef> missingVmRefs = vmUpdates.stream()
                .flatMap(updates -> updates.missingVms.stream())
                .collect(Collectors.toList());

        sendUpdatesToManagers(vmConfigs, missingVmRefs, vmsToManagers);
    }

    protected VmConfigInfo vmEntityToInfo(VmEntityInfo vmInfo, String vcId,
                                         Map<VmId, VmRef> vmIdToVmRef) {
        try {
            // Look up the VmRef by the vm's moref and vc
            VmRef vmRef = vmIdToVmRef.get(new VmId(vmInfo.getKey().moref.getValue(), vcId));
            return new VmConfigInfo(vmRef,
                    vmInfo.vmName,
                    vmInfo.vmGuestOs,
                    toVirtualHardware(vmRef, vmInfo),
                    getConfiguredDisks(vmRef));
        } catch (Exception e) {
            log.warn("Unable to convert monitoring vmEntity to vmConfigInfo. Cause:", e);
            return null;
        }
    }

    protected void sendUpdatesToManagers(
            List<VmConfigInfo> vmConfigs,
            List<VmRef> missingVmRefs,
            Map<VmRef, UUID> vmsToManagers) {

        // Collectors.groupingBy rejects a null key, so every config and missing ref must map to a
        // manager in vmsToManagers. Example: configs for vmA (manager M1) and vmB (M2) plus
        // missing vmC (M1) give M1 -> [vmA] with missing [vmC], and M2 -> [vmB] with no missing
        // refs.
        Map<UUID, List<VmConfigInfo>> managerVmConfigs = vmConfigs.stream()
                .collect(Collectors.groupingBy(update -> vmsToManagers.get(update.vmRef)));
        Map<UUID, List<VmRef>> managerMissingVms = missingVmRefs.stream()
                .collect(Collectors.groupingBy(vmsToManagers::get));

        // The union makes sure a manager with only missing VMs, or only changes, is still called,
        // with an empty list for the other part.
        Set<UUID> managerIds = new HashSet<>();
        managerIds.addAll(managerVmConfigs.keySet());
        managerIds.addAll(managerMissingVms.keySet());

        log.debug("{} manager(s) to be updated", managerIds.size());
        // Propagate information to each manager.
        MDCFunctionWrapper<UUID, Void> notifyManager = new MDCFunctionWrapper<>(managerId -> {
            sendUpdatesToManager(managerId,
                    managerVmConfigs.getOrDefault(managerId, new ArrayList<>()),
                    managerMissingVms.getOrDefault(managerId, new ArrayList<>()));
            return null;
        });

        // Managers are notified concurrently; each call catches its own failures, so one failing
        // manager does not stop the others.
        managerIds.parallelStream().forEach(notifyManager::apply);
    }

    protected void sendUpdatesToManager(UUID managerId, List<VmConfigInfo> vmConfigs, List<VmRef> missingVms) {
        log.debug("Updating manager {} with {} changed VM's and {} missing VM's", managerId, vmConfigs.size(), missingVms.size());

        // The client is closed by try-with-resources whether or not the call succeeds.
        try (ManagerClient mgr = managerConnector.acquire(managerId)) {
            mgr.replicatorSourceVmChange(new SourceVmsChangedRequest(vmConfigs, missingVms));
        } catch (Exception e) {
            // remove the items we're not able to send from the cache
            vmConfigs.forEach(config -> cache.remove(new VmId(config.vmRef.vmId, config.vmRef.vcId)));
            // Only changed configs are evicted, while missing refs are left alone; the evicted VMs
            // then have no prior info, so differsFromKnownInfo reports them as changed and they
            // are sent again.
            log.error("Unable to send updates to manager " + managerId, e);
        }
    }

    @Override
    protected boolean differsFromKnownInfo(VmEntityInfo newInfo, VmEntityInfo oldInfo) {
        // Consider new VMs as different too
        if (oldInfo == null) {
            return true;
        }

        // Otherwise the diff service decides; a change it does not report produces no update for
        // that vm.
        return vmEntityDiffSvc.diff(newInfo, oldInfo).hasUpdate();
    }

    protected Set<UUID> getConfiguredDisks(VmRef vmRef) {
        // Replicated disk ids of the vm's replication; vmRef must not be null.
        return replicationRepo.getReplicatedDisks(vmRef.replicationId);
    }

    protected VirtualHardwareInfo toVirtualHardware(VmRef vmRef, VmEntityInfo vmInfo) {
        // Power state is the only field converted; the other values, disk and nic lists included,
        // are passed as they are.
        return new VirtualHardwareInfo(
                vmRef,
                vmInfo.numCPU,
                vmInfo.numCoresPerCPU,
                vmInfo.memoryCapacity,
                toVmPowerState(vmInfo.powerState),
                vmInfo.diskInfos,
                vmInfo.nicInfos,
                vmInfo.hardwareVersion
        );
    }

    protected VmPowerState toVmPowerState(VirtualMachine.PowerState ps) {
        // Null in gives null out; any constant other than the three handled also falls through to
        // the final null.
        if (ps == null) {
            return null;
        }

        switch (ps) {
            case poweredOff:
                return VmPowerState.poweredOff;
            case poweredOn:
                return VmPowerState.poweredOn;
            case suspended:
                return VmPowerState.suspended;
        }

        return null;
    }

    /**
     * Uses findAll, not findAllActive, so cache entries of inactive replications for that manager
     * are evicted too; keys are built the same way as in update.
     */
    public void reset(UUID managerId) {
        // Evict all VM's for the manager we're going to reset, so an update
        // is sent again.
        cache.keySet().removeAll(
                replicationRepo.findAll().stream()
                    .filter(r -> r.managerId.equals(managerId))
                    .map(r -> new VmId(r.vmId, r.vcId))
                    .collect(Collectors.toList())
        );
    }

    @EventListener(ContextRefreshedEvent.class)
    public void initialize() {
        // Polling starts immediately and repeats pollInterval milliseconds after each run ends,
        // each run going through withSystemSession and safeCall.
        scheduler.scheduleWithFixedDelay(
                () -> withSystemSession(
                    unused -> safeCall(this::pollAndUpdate)
                ),
                0, pollInterval, TimeUnit.MILLISECONDS
        );
    }
}
