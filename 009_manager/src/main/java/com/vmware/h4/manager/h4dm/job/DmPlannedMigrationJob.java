/*
 * Migrates a replicated VM to its destination while holding a lock on the replication id. A
 * powered-on source VM gets an online sync, a power-off, then an offline sync; a source that is
 * already powered off goes straight to the offline sync. The destination replicator then performs
 * the migration, and its recovery info, marked as a migration, is stored. Each stage continues to
 * the next through child jobs or nextStep callbacks, and the recoveryMarked and
 * previousRecoveryInfo fields let onFail undo the IN_PROGRESS marker written before the
 * destination call.
 */
package com.vmware.h4.manager.h4dm.job;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.h4dm.DmPlannedMigrationSettings;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.DmSyncSettings;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.h4.replicator.api.h4dm.DestinationDmRecoverySettings;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.inventory.VmPowerState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmPlannedMigrationJob extends BaseDmReplicationJob<DmReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(DmPlannedMigrationJob.class);

    protected final String replicationId;
    protected final DmPlannedMigrationSettings settings;

    /**
     * True only between writing the IN_PROGRESS recovery info and storing the destination's
     * result; onFail restores previousRecoveryInfo only while it is set.
     */
    private volatile boolean recoveryMarked;
    private volatile RecoveryInfo previousRecoveryInfo;

    public DmPlannedMigrationJob(String replicationId, DmPlannedMigrationSettings settings) {

        this.replicationId = replicationId;
        this.settings = settings;
    }

    @Override
    public DmReplicationInfo execute(JobExecution<DmReplicationInfo> jobExecution) {

        log.debug("Starting planned migration for {}", replicationId);
        return lock(
            replicationId, jobExecution,
            nothing -> onLocked(jobExecution)
        );
    }

    protected DmReplicationInfo onLocked(JobExecution<DmReplicationInfo> jobExecution) {

        DmReplicationInfo replicationInfo = getReplicationInfo(replicationId);

        // ---------- Initial validation
        if (stateRepo.isRecovered(replicationId)) {
            log.warn("Replication {} is already migrated.", replicationId);
            // A replication whose state is already recovered is rejected, with the stored recovery
            // state, VC id, VM id and VM name carried in the exception.
            throw new AlreadyRecoveredException(
                replicationId,
                replicationInfo.state.recoveryInfo.recoveryState.name(),
                replicationInfo.state.recoveryInfo.vcId,
                replicationInfo.state.recoveryInfo.vmId,
                replicationInfo.state.recoveryInfo.vmName);
        }

        jobExecution.onProgress(5);

        VmPowerState powerState;
        try (ReplicatorClient client = replicatorConnector.acquire(replicationInfo.sourceLocation.replicatorId)) {
            powerState = client.getInventoryVmPowerState(
                currentOwner(),
                replicationInfo.settings.vcId,
                replicationInfo.settings.vmId
            );
        }

        log.debug("Vm {} power state is '{}'", replicationInfo.settings.vmId, powerState);
        // Only poweredOff takes the shortcut; any other state goes through the online sync and
        // power-off first. On the shortcut, progress jumps from 5 to 48.
        if (powerState.equals(VmPowerState.poweredOff)) {
            log.debug("Jumping to offline sync for {}", replicationId);
            return secondSync(jobExecution);
        }

        return firstSync(jobExecution);
    }

    protected DmReplicationInfo firstSync(JobExecution<DmReplicationInfo> jobExecution) {

        jobExecution.onProgress(10);
        log.debug("Initializing an online sync for {}", replicationId);

        // DmSyncSettings(true) marks the online pass, and the false third argument builds the sync
        // job with its locking flag off while this job holds the replication lock. childJob is
        // given the range 10 to 35.
        DmSyncJob syncJob = jobFactory.mkSyncJob(replicationId, new DmSyncSettings(true), false);

        return childJob(syncJob, jobExecution, 10, 35, (ri) -> {
            log.debug("Completed online sync for {}", replicationId);
            return powerOff(jobExecution, ri);
        });
    }

    protected DmReplicationInfo powerOff(JobExecution<DmReplicationInfo> jobExecution, DmReplicationInfo replicationInfo) {

        log.debug("Powering off source vm ({}) for replication {}", replicationInfo.settings.vmId, replicationId);

        UUID srcReplicatorId = replicationInfo.sourceLocation.replicatorId;
        ApiTask<?> task;
        try (ReplicatorClient client = replicatorConnector.acquire(srcReplicatorId)) {
            task = client.inventoryVmPowerOff(
                replicationInfo.settings.vcId,
                replicationInfo.settings.vmId,
                false
            );
        }

        // The offline sync starts from this task's completion callback rather than right after the
        // power-off request.
        return nextStep(jobExecution, task, srcReplicatorId, 45,
            nothing -> {
                log.debug("Powered off source vm ({}) for replication {}", replicationInfo.settings.vmId, replicationId);
                return secondSync(jobExecution);
            }
        );
    }

    protected DmReplicationInfo secondSync(JobExecution<DmReplicationInfo> jobExecution) {

        jobExecution.onProgress(48);
        log.debug("Initializing an offline sync for {}", replicationId);

        // The offline pass, DmSyncSettings(false), is given the range 50 to 70 and passes its
        // resulting replication info to the destination step.
        DmSyncJob syncJob = jobFactory.mkSyncJob(replicationId, new DmSyncSettings(false), false);

        return childJob(syncJob, jobExecution, 50, 70, (ri) -> {
            log.debug("Completed offline sync for {}", replicationId);
            return destinationPlannedMigration(jobExecution, ri);
        });
    }

    protected DmReplicationInfo destinationPlannedMigration(JobExecution<DmReplicationInfo> jobExecution,
                                                            DmReplicationInfo replicationInfo) {

        log.debug("Executing destination planned migration for {}", replicationId);

        // The previous recovery info is saved before being overwritten, and recoveryMarked is set
        // only after the IN_PROGRESS write, so a failure of that write leaves nothing for onFail
        // to restore.
        previousRecoveryInfo = replicationInfo.state.recoveryInfo;
        stateRepo.updateRecoveryInfo(replicationId,
            new RecoveryInfo(RecoveryState.IN_PROGRESS, null, null, null, null, true));
        recoveryMarked = true;

        UUID dstReplicatorId = replicationInfo.destinationLocation.replicatorId;
        ApiTask<DestinationDmReplicationInfo> task;
        try (ReplicatorClient dst = replicatorConnector.acquire(dstReplicatorId)) {
            task = dst.destinationDmPlannedMigration(
                replicationId,
                currentOwner(),
                new DestinationDmRecoverySettings(
                    settings.consolidate,
                    settings.powerOn,
                    settings.failoverPlacement,
                    settings.customVirtualHardware
                )
            );
        }

        return nextStep(jobExecution, task, dstReplicatorId, 95,
            dstRep -> {
                log.debug("Successfully migrated vm {} ({})", replicationInfo.settings.vmId, replicationId);
                // The destination's recovery info is stored with its migration flag forced to
                // true, and recoveryMarked is cleared so a later failure does not roll it back.
                stateRepo.updateRecoveryInfo(
                    replicationId,
                    dstRep.recoveryInfo.withIsMigration(true)
                );
                recoveryMarked = false;

                // The replication is re-read so the result reflects the recovery info just stored
                // rather than the earlier snapshot.
                return getReplicationInfo(replicationId);
            }
        );
    }

    @Override
    public void onFail(Exception e) {

        // The converted error is stored on the replication state. The IN_PROGRESS recovery
        // info set earlier is replaced by the recovery info held before it.
        if (recoveryMarked) {
            stateRepo.updateRecoveryInfo(replicationId, previousRecoveryInfo);
        }
        // The last error is recorded whether or not recovery had been marked.
        stateRepo.updateLastError(replicationId, apiErrorProvider.convertException(e));
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {

        return new WorkflowInfo("migrate", "dmReplication", replicationId);
    }
}
