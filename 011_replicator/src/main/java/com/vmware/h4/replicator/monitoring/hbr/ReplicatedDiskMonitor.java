/*
 * Every five minutes, starting at Spring context refresh, finds disks that HBR reports as
 * unconfigured on replications not yet recovered. It removes them from HBR, then deletes their
 * files from the datastore and their records from the repository. Seed disks are skipped both when
 * choosing disks and when deleting files. Each replication's removal is handed to
 * LockManager.obtain under its replication id and LOCK_OWNER, and all replications in a pass share
 * one HBR connection. A disk's record is removed only after its HBR removal task succeeded and its
 * datastore delete returned without throwing.
 */
package com.vmware.h4.replicator.monitoring.hbr;

import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.replication.util.DiskHelper;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrTaskPoller;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.hbr.replica.fault.HbrDiskInUse;
import com.vmware.vim.binding.hbr.replica.fault.HbrDiskNotUnconfigured;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class ReplicatedDiskMonitor {
    private static final Logger log = LoggerFactory.getLogger(ReplicatedDiskMonitor.class);

    @Autowired
    private DestinationReplicationRepo destinationReplicationRepo;

    @Autowired
    private DiskHelper diskHelper;

    @Autowired
    private VcConnector vcConnector;

    @Autowired
    private HbrConnector hbrConnector;

    @Autowired
    private HbrGroupCollector hbrGroupCollector;

    @Autowired
    @Qualifier("hbrPollScheduler")
    protected ScheduledExecutorService hbrPollScheduler;

    @Autowired
    protected HbrTaskPoller taskPoller;

    @Autowired
    protected LockManager lockManager;

    /**
     * The same owner name is used to obtain and to release the per-replication lock, so both calls
     * must pass this value.
     */
    public static final String LOCK_OWNER = "disk-removal";

    /**
     * Every exception is logged and swallowed, because one escaping the fixed-delay task would
     * cancel all future runs.
     */
    protected void pollDisks() {
        try {
            Collection<DestinationReplicationInfo> replications = destinationReplicationRepo.findNonRecovered();
            Map<String, ReplicationGroupInfo> replicationInfos = hbrGroupCollector.pollGroups(replications);
            // With no groups collected there is nothing to do, and no HBR connection is opened.
            if (replicationInfos.isEmpty()) {
                log.trace("No replications to collect disks eligible for removal.");
                return;
            }
            removeEligibleDisks(replicationInfos);
        }
        catch (Exception e) {
            log.error("Unable to poll/remove unconfigured disks.", e);
        }
    }

    private void removeEligibleDisks(Map<String, ReplicationGroupInfo> replicationInfoById)  {
        log.debug("Removing unconfigured disks");
        // Seed disk ids are gathered once per pass and used to exclude those disks from removal.
        Set<String> seedDiskHbrIds = destinationReplicationRepo.getAllSeedDisks().stream()
                .map(d -> d.hbrDiskId)
                .collect(Collectors.toSet());
        // One connection serves every replication and is closed by try-with-resources once all
        // have been processed.
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            for (Map.Entry<String, ReplicationGroupInfo> replicationInfo : replicationInfoById.entrySet()) {
                String replicationId = replicationInfo.getKey();
                // The lock is keyed by the replication id, and the action releases it itself after
                // removeVmEligibleDisks returns.
                lockManager.obtain(replicationInfo.getKey(), 0, LOCK_OWNER,
                        () -> {
                            removeVmEligibleDisks(seedDiskHbrIds, hbrConn, replicationInfo.getValue().vm);
                            lockManager.release(replicationInfo.getKey(), LOCK_OWNER);
                        },
                        () -> {
                        }, null, Collections.emptyList()
                );
            }
        }
    }

    private void removeVmEligibleDisks(Set<String> seedDiskHbrIds, VlsiConnection hbrConn, HbrVmInfo vmInfo) {
        Set<String> removedIds = new HashSet<>();
        VirtualMachine vm = hbrConn.createStub(VirtualMachine.class, vmInfo.getKey().moref);
        for (HbrDiskInfo diskInfo : vmInfo.disksByKey.values()) {
            // A disk is a candidate only if HBR marks it unconfigured, its id is non-empty and it
            // is not a seed disk.
            if (!diskInfo.unconfigured || StringUtils.isEmpty(diskInfo.id) || seedDiskHbrIds.contains(diskInfo.id)) {
                continue;
            }
            try {
                // Blocks until HBR's removeDisk task ends. A task ending in error has its fault
                // rethrown so the typed catches below can classify it.
                TaskInfo taskInfo = taskPoller.waitForTask(vm.removeDisk(diskInfo.getKey().moref), hbrConn);
                if (taskInfo.getState() == TaskInfo.State.error) {
                    throw taskInfo.getError();
                }
                log.debug("Disk {} removed from HBR. No instances with this unconfigured disk were found.",
                        diskInfo.getKey().moref);
                removedIds.add(diskInfo.id);
            }
            catch (HbrDiskInUse e) {
                log.debug("Disk {} scheduled for removal is still in use.", diskInfo.getKey().moref);
            }
            catch (ManagedObjectNotFound e) {
                log.warn("Disk {} scheduled for removal is missing. Perhaps already removed.", diskInfo.getKey().moref);
            }
            catch (HbrDiskNotUnconfigured e) {
                log.error("Disk {} scheduled for removal was reported to not have been unconfigured.", diskInfo.getKey().moref);
            }
            catch (Exception e) {
                log.error("Unable to remove disk from HBR. Unexpected exception occurred.", e);
            }
        }
        if (!removedIds.isEmpty()) {
            // The datastore and repository work runs inside a SystemSession, which is closed when
            // the block ends.
            try (SystemSession ignored = new SystemSession()) {
                // Only ids whose datastore delete returned normally are removed from the
                // repository; a failed delete keeps the record.
                Set<String> deletedIds = removeFromDatastore(removedIds);
                if (!deletedIds.isEmpty()) {
                    destinationReplicationRepo.removeDisksByHbrDiskIds(deletedIds);
                }
            }
        }
    }

    /**
     * Returns the ids whose files were deleted. Ids with no record, or whose record is a seed
     * disk, are skipped and left out of the result. An exception for one disk is logged and the
     * loop continues with the next.
     */
    private Set<String> removeFromDatastore(Set<String> diskIds) {
        Set<String> removeFromDb = new HashSet<>();
        for (String diskId : diskIds) {
            try {
                ReplicaDiskInfo dbDiskToRemove = destinationReplicationRepo.getDiskByHbrDiskId(diskId);
                if (dbDiskToRemove == null || dbDiskToRemove.isSeedDisk) {
                    continue;
                }
                // The replication's manager id and the disk's vc id select the monitoring
                // connection used for the delete.
                UUID managerId = destinationReplicationRepo.findById(dbDiskToRemove.replicationId).managerId;
                try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, dbDiskToRemove.vcId)) {
                    diskHelper.tryDeleteDisk(vcConn, dbDiskToRemove.datastoreId, dbDiskToRemove.datastorePath);
                    removeFromDb.add(dbDiskToRemove.hbrDiskId);
                }
            } catch (Exception e) {
                log.error("Unable to remove disk", e);
            }
        }
        return removeFromDb;
    }

    @EventListener(ContextRefreshedEvent.class)
    public void initialize() {
        // Runs once immediately, then five minutes after each run finishes, on the shared
        // hbrPollScheduler.
        hbrPollScheduler.scheduleWithFixedDelay(
                () -> pollDisks(),
                0,
                5,
                TimeUnit.MINUTES);
    }
}
