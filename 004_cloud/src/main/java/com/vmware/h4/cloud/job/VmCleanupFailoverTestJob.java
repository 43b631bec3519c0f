/*
 * Tears down a test failover for one VM replication as a chain of steps. Each step either calls
 * the next one directly or starts a vCD or manager task and continues through a nextStep callback.
 * Under a vApp-wide lock, the chain checks the manager recovery state, powers off the test VM,
 * runs the manager cleanup and deletes the test VM. It then undeploys and deletes the recovered
 * vApp once no VM in it still has a recovered id. Finally it resets the recovery state, restores
 * an RT VM to replication mode, and returns the sanitized replication. Most vCD failures are
 * logged, some with a warning, and cleanup carries on. The job is its own listener and releases
 * the lock when its task completes.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToDeleteFailoverTestVmException;
import com.vmware.h4.cloud.api.exceptions.FailedToDeleteVappException;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateRtVmSettings;
import com.vmware.h4.cloud.api.exceptions.VappLockedException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.RtVmService;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.UndeployVAppParamsType;
import com.vmware.vcloud.client.Const;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class VmCleanupFailoverTestJob extends C4BaseVmReplicationJob implements Job<SingleVmReplicationInfo>,
        JobListener<SingleVmReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(VmCleanupFailoverTestJob.class);

    protected JobExecution<SingleVmReplicationInfo> jobExecution;
    /**
     * Created in execute and released in onCompleted.
     */
    protected JobLock vappLocker;

    @Autowired
    protected ManagerConnector managerConnector;
    @Autowired
    protected LocalVcloudInventoryService vcloudInventoryService;
    @Autowired
    protected RtVmService rtVmService;
    /**
     * With the default of 100 and the 200 ms sleep in removeVcdVm, the wait for a busy VM lasts
     * about 20 seconds.
     */
    @Value("${max.busy.attempts:100}")
    protected int maxBusyAttempts;

    /**
     * Only passed into getWorkflowInfo.
     */
    private final boolean isPrivate;

    /**
     * Defaults to a non-private workflow.
     */
    public VmCleanupFailoverTestJob(String replicationId) {
        this(replicationId, false);
    }

    public VmCleanupFailoverTestJob(String replicationId, boolean isPrivate) {
        super(replicationId);
        this.isPrivate = isPrivate;
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Cleaning up failover test for replication: {}", replicationId);
        this.jobExecution = jobExecution;

        VmReplication vmReplication = vmReplication(replicationId);

        VappReplication vappReplication = getVappReplicationInfo(vmReplication);

        vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);

        // Progress milestones along the chain are 10 for the lock, 30 for power-off, 40 for
        // manager cleanup, 60 for VM delete, 80 for vApp undeploy, 90 for vApp delete and 99 for
        // the RT state.
        jobExecution.onProgress(10);
        return obtainVappLock(vmReplication, vappReplication);
    }

    protected SingleVmReplicationInfo obtainVappLock(VmReplication replication, VappReplication vappReplication) {
        // The key depends only on the vApp replication, so every VM of the same vApp replication
        // contends for the same lock.
        String lockId = "vapp_" + replication.vappReplicationId;
        log.debug("Obtaining lock: {}", lockId);
        // The first callback runs cleanup with the lock held. The second, when JobLock invokes it,
        // fails the job with VappLockedException.
        return vappLocker.lock(lockId,
                defaultLockTimeout,
                jobExecution.task.id.toString(),
                jobExecution,
                v -> cleanup(replication, vappReplication),
                () -> jobExecution.onFail(new VappLockedException(replication.vappReplicationId)));
    }

    /**
     * If the recoveryState is COMPLETE the VM is recovered so there is nothing to do,
     * otherwise clean up and remove the vm.
     */
    protected SingleVmReplicationInfo cleanup(VmReplication vmReplication, VappReplication vappReplication) {
        // The manager client is closed before the vCD steps start; each later step acquires its
        // own client.
        try (ManagerClient manager = managerConnector.acquire()) {
            ReplicationInfo managerReplication = manager.getReplication(vmReplication.managerReplicationId);
            if (RecoveryState.COMPLETE.equals(managerReplication.destinationState.recoveryInfo.recoveryState)) {
                log.info("Nothing to do - VM already recovered.");
                return finishCleanup();
            }
        }

        // The vappReplication argument is not passed on; powerOffVcdVm reloads it from the VM
        // replication.
        return powerOffVcdVm(vmReplication);
    }

    protected SingleVmReplicationInfo powerOffVcdVm(VmReplication vmReplication) {
        VappReplication vappReplication = getVappReplicationInfo(vmReplication);
        // With no recorded test VM there is nothing to power off, so the chain goes straight to
        // manager cleanup.
        if (vmReplication.recoveredVmId == null) {
            log.info("Recovered VM is not persisted");
            return managerCleanup(vmReplication, vappReplication);
        }

        log.info("Powering off failover test VM {} ...", vmReplication.recoveredVmId);
        TaskType powerOffVmTask;
        try (VcloudClient vcd = vcloudConnector.acquire()){
            Optional<Boolean> isPoweredOff = vcloudInventoryService.isVmPoweredOff(vmReplication.recoveredVmId);
            // An empty Optional means vCD has no such VM. The stored id is cleared, and the
            // power-off is skipped.
            if (isPoweredOff.isEmpty()) {
                log.info("Cannot find VM with id {} in vCD", vmReplication.recoveredVmId);
                vmReplicationRepo.updateRecoveredVmId(replicationId, null);
                return managerCleanup(vmReplication, vappReplication);
            }
            else if (isPoweredOff.get()) {
                log.info("The vm {} is powered off", vmReplication.recoveredVmId);
                return managerCleanup(vmReplication, vappReplication);
            }
            UndeployVAppParamsType params = new UndeployVAppParamsType();
            params.setUndeployPowerAction("powerOff");
            powerOffVmTask = vcd._undeployVm(vmReplication.recoveredVmId, params);
        }
        catch (SuspendExecution e) {
            throw e;
        }
        catch (Exception e) {
            // Failure to power off recovered vm is not fatal, continue with cleanup.
            log.error("Failed to power off test failover VM {}", vmReplication.recoveredVmId, e);
            return managerCleanup(vmReplication, vappReplication);
        }

        // On task success the chain continues with manager cleanup. On task failure the error is
        // logged, and the execution is resumed at manager cleanup, so a failed power-off never
        // stops the job.
        return nextStep(jobExecution, powerOffVmTask.getId(), 30, (v, taskId) -> {
            log.info("Successfully powered off the test VM {} with task {}", v, taskId);
            return managerCleanup(vmReplication, vappReplication);
        }, (debugInformation, details, taskId, cause) -> {
            log.error("Failed to power off test failover vm {} with task {}. Debug info: {}, details: {}.",
                    vmReplication.recoveredVmId, taskId, debugInformation, details, cause);
            jobEngine.resume(jobExecution, v -> managerCleanup(vmReplication, vappReplication));
        });
    }

    protected SingleVmReplicationInfo managerCleanup(VmReplication vmReplication, VappReplication vappReplication) {
        log.info("Cleaning up vm replication {} from manager...", vmReplication.id);
        String owner = replicationOwner(vappReplication);
        // The client is acquired for the replication owner. The returned ApiTask is tracked by
        // nextStep, which moves on to removeVcdVm.
        try (ManagerClient manager = managerConnector.acquire(owner)) {
            ApiTask<Void> task = manager.cleanupFailoverTest(vmReplication.managerReplicationId);
            return nextStep(jobExecution, task, 40, (v) -> removeVcdVm(vmReplication, vappReplication));
        }
    }

    protected SingleVmReplicationInfo removeVcdVm(VmReplication vmReplication, VappReplication vappReplication) {
        if (vmReplication.recoveredVmId == null) {
            log.info("Recovered VM is not persisted");
            return undeployVapp(vappReplication);
        }

        // A replication with an RT VM does not delete the recovered VM; only the stored recovered
        // id is cleared.
        if (vmReplication.rtVmId != null) {
            vmReplicationRepo.updateRecoveredVmId(replicationId, null);
            return undeployVapp(vappReplication);
        }

        log.info("Removing failover test VM {} ...", vmReplication.recoveredVmId);
        TaskType deleteVmTask = null;
        try (VcloudClient vcd = vcloudConnector.acquire()){
            // Polls the VM's busy flag up to maxBusyAttempts times, 200 ms apart, and deletes it
            // as soon as it is not busy.
            for (int i = 0; i < maxBusyAttempts; i++) {
                Optional<Boolean> isBusy = vcloudInventoryService.isVmBusy(vmReplication.recoveredVmId);
                if (isBusy.isEmpty()) {
                    log.info("Cannot find VM with id {} in vCD", vmReplication.recoveredVmId);
                    vmReplicationRepo.updateRecoveredVmId(replicationId, null);
                    return undeployVapp(vappReplication);
                }
                boolean busy = isBusy.get();
                // Only the first attempt, the last attempt and the not-busy attempt are logged,
                // which keeps long waits from flooding the log.
                if (i == 0 || i == maxBusyAttempts - 1 || !busy) {
                    log.debug("VM busy: {}. Attempt {} of {}", busy, i, maxBusyAttempts);
                }
                if (!busy) {
                    log.debug("Deleting VCD VM {}", vmReplication.recoveredVmId);
                    deleteVmTask = vcd._deleteVM(vmReplication.recoveredVmId);
                    break;
                }
                Thread.sleep(200);
                // Touching the execution while waiting marks the job as still alive.
                jobExecution.touch();
            }
            // The attempts ran out while the VM stayed busy. This RuntimeException is caught
            // below, which turns the timeout into a warning and lets cleanup continue.
            if (deleteVmTask == null) {
                throw new RuntimeException("Timeout while waiting for vcdVm to settle: " + vmReplication.recoveredVmId);
            }
        } catch (SuspendExecution e) {
            throw e;
        }
        catch (Exception e) {
            // Failure to delete recovered vm is not fatal, continue with cleanup.
            log.error("Failed to delete test failover VM {}", vmReplication.recoveredVmId, e);
            // The recovered id is cleared even on failure, so the vApp steps do not count this VM
            // as still present.
            vmReplicationRepo.updateRecoveredVmId(replicationId, null);
            Exception error = new FailedToDeleteFailoverTestVmException(vmReplication.recoveredVmId);
            jobExecution.onWarning(error, e);
            return undeployVapp(vappReplication);
        }

        return nextStep(jobExecution, deleteVmTask.getId(), 60, (v, taskId) -> {
            log.info("Successfully deleted VM {} with task {}", v, taskId);
            vmReplicationRepo.updateRecoveredVmId(replicationId, null);
            return undeployVapp(vappReplication);
        }, (debugInformation, details, taskId, cause) -> {
            log.error("Failed to delete test failover vm {} with task {}. Debug info: {}, details: {}.",
                    vmReplication.recoveredVmId, taskId, debugInformation, details, cause);
            // The failure path also clears the id and adds a warning, then resumes at the vApp
            // undeploy, just as success does.
            vmReplicationRepo.updateRecoveredVmId(replicationId, null);
            Exception failure = new FailedToDeleteFailoverTestVmException(vmReplication.recoveredVmId);
            jobExecution.onWarning(failure, cause);
            jobEngine.resume(jobExecution, v -> undeployVapp(vappReplication));
        });
    }

    protected SingleVmReplicationInfo undeployVapp(VappReplication vappReplication) {
        if (vappReplication.destination.recoveredVappId == null) {
            log.info("Recovered VApp is not persisted.");
            return updatePlacementObject(vappReplication);
        }

        // The vApp is torn down only when no VM of this vApp replication, as visible to the
        // current owner or admin, still has a recovered id. Otherwise the vApp is left alone and
        // only the state reset runs.
        List<VmReplication> vmList  = vmReplicationRepo.findByVappReplicationId(vappReplication.id, currentOwner(), securityHolder.isAdmin());
        boolean allRecoveredVmsRemoved = true;
        for(VmReplication vm : vmList ) {
            if(vm.recoveredVmId != null) {
                allRecoveredVmsRemoved = false;
                log.info("VM {} for replication {} is not yet removed.", vm.recoveredVmId, vm.id);
                break;
            }
        }
        if (!allRecoveredVmsRemoved) {
            return updatePlacementObject(vappReplication);
        }

        TaskType undeployVAppType;
        try {

            // An empty result means the vApp no longer exists in vCD, so its stored id is cleared.
            List<QueryResultAdminVAppRecordType> records = vcloudInventoryService.queryAdmin(QueryType.ADMIN_VAPP, QueryFormat.RECORDS, "id==" + vappReplication.destination.recoveredVappId);
            if (records.isEmpty()) {
                log.info("VApp {} not found in vCD", vappReplication.destination.recoveredVappId);
                vappReplicationRepo.updateRecoveredVAppId(vappReplication.id, null);
                return updatePlacementObject(vappReplication);
            }
            else if (records.get(0).getNumberOfVMs() != null && records.get(0).getNumberOfVMs() > 0 && vappReplication.rtVappId == null) {
                log.info("VApp {} has VMs in it.", vappReplication.destination.recoveredVappId);
                return updatePlacementObject(vappReplication);
            }
            else if (Boolean.FALSE.equals(records.get(0).isIsDeployed())) {
                log.info("VApp {} is not deployed", vappReplication.destination.recoveredVappId);
                return removeVapp(vappReplication);
            }
            log.info("Undeploying vApp {}", vappReplication.destination.recoveredVappId);
            UndeployVAppParamsType params = new UndeployVAppParamsType();
            params.setUndeployPowerAction("force");
            try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
                undeployVAppType = vcd._undeployVapp(vappReplication.destination.recoveredVappId, params);
            }
        }
        catch (SuspendExecution e) {
            throw e;
        }
        catch (Exception e) {
            // Failure to power off recovered vApp  is not fatal, continue with cleanup.
            log.error("Failed to power off test failover vApp {}.",
                    vappReplication.destination.recoveredVappId, e);
            // Any failure here, including the query itself, still goes on to the vApp delete.
            return removeVapp(vappReplication);
        }

        return nextStep(jobExecution, undeployVAppType.getId(), 80, (v, taskId) -> {
            log.info("Successfully powered off vApp {} with task {}", v, taskId);
            return removeVapp(vappReplication);
        }, (debugInformation, details, taskId, cause) -> {
            log.error("Failed to power off test failover vApp {} with task {}. Debug info: {}, details: {}.",
                    vappReplication.destination.recoveredVappId, taskId, debugInformation, details, cause);
            // On task failure the execution resumes at the vApp delete without a warning.
            jobEngine.resume(jobExecution, v -> removeVapp(vappReplication));
        });
    }

    protected SingleVmReplicationInfo removeVapp(VappReplication vappReplication) {
        // An RT vApp is never deleted; only its stored recovered id is cleared.
        if (vappReplication.rtVappId != null) {
            vappReplicationRepo.updateRecoveredVAppId(vappReplication.id, null);
            return updatePlacementObject(vappReplication);
        }


        log.info("Removing vApp {}", vappReplication.destination.recoveredVappId);
        TaskType deleteVAppType;
        try (VcloudClient vcd = vcloudConnector.acquire()){
            deleteVAppType = vcd._deleteVApp(vappReplication.destination.recoveredVappId);
        }
        catch (SuspendExecution e) {
            throw e;
        }
        catch (Exception e) {
            // Failure to delete recovered vApp is not fatal, continue with cleanup.
            log.error("Failed to remove test failover vApp {}", vappReplication.destination.recoveredVappId, e);
            jobExecution.onWarning(new FailedToDeleteVappException(vappReplication.destination.recoveredVappId), e);
            vappReplicationRepo.updateRecoveredVAppId(vappReplication.id, null);
            return updatePlacementObject(vappReplication);
        }

        // On both success and failure the stored vApp id is cleared; failure also adds a
        // FailedToDeleteVappException warning.
        return nextStep(jobExecution, deleteVAppType.getId(), 90, (v, taskId) -> {
            vappReplicationRepo.updateRecoveredVAppId(vappReplication.id, null);
            return updatePlacementObject(vappReplication);
        }, (debugInformation, details, taskId, cause) -> {
            log.error("Failed to remove test failover vApp {} with task {}. Debug info: {}, details: {}.",
                    vappReplication.destination.recoveredVappId, taskId, debugInformation, details, cause);
            jobExecution.onWarning(new FailedToDeleteVappException(vappReplication.destination.recoveredVappId), cause);
            vappReplicationRepo.updateRecoveredVAppId(vappReplication.id, null);
            jobEngine.resume(jobExecution, v -> updatePlacementObject(vappReplication));
        });
    }

    protected SingleVmReplicationInfo updatePlacementObject(VappReplication vappReplication) {
        if (vappReplication.rtVappId == null) {
            log.info("Resizing independent disk ... TODO");
        }

        // Every path that reaches this step resets the recovery state to NOT_STARTED before any RT
        // VM handling.
        vmReplicationRepo.updateRecoveryState(replicationId, RecoveryState.NOT_STARTED);

        // The replication is re-read so that rtVmId reflects the current record.
        VmReplication replication = vmReplication(replicationId);

        if (replication.rtVmId != null) {
            // Waits until the RT VM has no disks, then switches it back to replication mode.
            return waitRtVmCondition(
                    replication.rtVmId,
                    rtVmService.noDisksCondition(replication.rtVmId),
                    () -> updateRtVmState(replication),
                    jobExecution
            );
        }

        return finishCleanup();
    }

    private SingleVmReplicationInfo updateRtVmState(VmReplication replication) {
        // If the RT state task fails, the job adds a warning and still finishes, so the chain
        // always ends in finishCleanup.
        String updateRtStateTaskId = rtVmService.updateRtState(replication.rtVmId,
                Const.RtVmReplicationState.REPLICATION_MODE);

        return nextStep(jobExecution, updateRtStateTaskId, 99, (v, taskId) -> finishCleanup(),
            (debugInformation, details, taskId, e) -> {
                log.error("Failed to reset RT VM {} state to replication mode with task {}. Debug info: {}, details: {}.",
                        replication.rtVmId, taskId, debugInformation, details, e);
                jobExecution.onWarning(new FailedToUpdateRtVmSettings(
                        Const.RtVmReplicationState.REPLICATION_MODE.name(), replication.rtVmId), e);
                jobEngine.resume(jobExecution, v -> finishCleanup());
            }
        );
    }

    /**
     * Re-reads the replication under the current principal and sanitizes it for the admin flag. It
     * throws VmReplicationNotFoundException if the record is not visible.
     */
    protected SingleVmReplicationInfo finishCleanup() {
        return vmReplicationRepo.findById(replicationId, securityHolder.getPrincipal(), securityHolder.isAdmin())
                .map(info -> replicationStateProvider.withState(info).sanitized(securityHolder.isAdmin()))
                .orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
    }

    @Override
    public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
        // Releases the vApp lock when the job's task completes.
        vappLocker.releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // The workflow is named for the single VM replication it cleans up.
        return new WorkflowInfo("failoverTestCleanup", "vmReplication", replicationId, isPrivate, null);
    }
}
