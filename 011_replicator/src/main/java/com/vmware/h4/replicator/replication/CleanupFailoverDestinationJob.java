/*
 * Undoes a test failover on the destination side of a replication group. It reads the persisted
 * replication and recovery info, then powers off the recovered VM and either unregisters it or
 * reloads it. It then reverts the hbrsrv group's active image and recomputes the destination
 * state. execute first looks up the active image and whether the hbrsrv group exists, and only
 * then touches the VM. Progress is reported at 0, at 30 after power off, at 60 after VM cleanup,
 * and then through the revert task, which is given 80. Each hbrsrv step acquires its own
 * connection, and updateState produces the returned state either directly or as the continuation
 * after the revert task.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.FailedToPowerOffVmException;
import com.vmware.h4.replicator.api.exceptions.FailedToReloadVmException;
import com.vmware.h4.replicator.api.exceptions.FailedToRevertImageException;
import com.vmware.h4.replicator.api.exceptions.FailedToUnregisterVmException;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.monitoring.hbr.DestinationGroupMonitor;
import com.vmware.h4.replicator.replication.util.FailoverAuthManagerUtils;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.fault.InvalidImageState;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CleanupFailoverDestinationJob extends SuspendableJob<DestinationReplicationState> {

    private static final Logger log = LoggerFactory.getLogger(CleanupFailoverDestinationJob.class);

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected MonitorBackedTaskHelper taskHelper;

    @Autowired
    protected DestinationReplicationRepo replicationRepo;

    @Autowired
    protected HbrConnector hbrConnector;

    @Autowired
    protected FailoverAuthManagerUtils authManagerUtils;

    @Autowired
    protected HbrUtil hbrUtil;

    @Autowired
    protected ExceptionConversionService exceptionConverter;

    @Autowired
    protected DestinationGroupMonitor destinationGroupMonitor;

    /**
     * Keys both the repository record and the hbrsrv group, and names the workflow in
     * getWorkflowInfo.
     */
    private final String replicationId;

    public CleanupFailoverDestinationJob(String replicationId) {
        this.replicationId = replicationId;
    }

    @Override
    public DestinationReplicationState execute(JobExecution<DestinationReplicationState> jobExection) {
        jobExection.onProgress(0);

        log.debug("Executing cleanup failover for group {}", replicationId);
        DestinationReplicationInfo replicationInfo = replicationRepo.getDestinationReplicationInfo(replicationId);
        RecoveryInfo recoveryInfo = replicationInfo.recoveryInfo;

        // Cleanup is refused once recovery is COMPLETE; the exception carries the field name and
        // the current state name instead of touching the VM or the image.
        if (recoveryInfo.recoveryState == RecoveryState.COMPLETE) {
            log.debug("Test cleanup for replication group {} not needed. Recovery state: {}",
                    replicationId, recoveryInfo.recoveryState);
            throw new com.vmware.h4.manager.api.exceptions.IllegalStateException("recoveryState",
                    recoveryInfo.recoveryState.name());
        }

        // findImageToRevert returns null both when the group is missing and when it has no active
        // image, so only hbrGroupExists tells those two cases apart later.
        ManagedObjectReference imageRef = findImageToRevert(replicationId);
        boolean hbrGroupExists = checkHbrsrvGroup(replicationId);

        // A null image is only logged here; revertImage then skips the revert and goes straight to
        // updateState.
        if (imageRef == null) {
            log.debug("No image to revert for group {}", replicationId);
        }

        // The recovered VM is cleaned only when its id is persisted and the hbrsrv group still
        // exists. If the group is gone, the VM is left registered and only the state is
        // recomputed.
        if (recoveryInfo.vmId == null) {
            log.info("No info for a recovered VM is persisted.");
        } else if (hbrGroupExists) {
            log.info("Hbr group exists. It's safe to destroy the recovered VM.");
            cleanupVm(new MoRef(VirtualMachine.class, recoveryInfo.vmId),
                    replicationInfo.managerId,
                    recoveryInfo.vcId,
                    replicationInfo.shadowVmVmxLocation,
                    jobExection);
        }

        // cleanupVm reports 30 partway through, so progress moves 0, 30, 60 when a VM is cleaned
        // and jumps from 0 to 60 otherwise.
        jobExection.onProgress(60);

        return revertImage(jobExection, replicationId, imageRef, hbrGroupExists);
    }

    /**
     * Enabling test VM methods is best effort: a failure becomes a job warning and power off still
     * runs.
     */
    private void cleanupVm(ManagedObjectReference vmRef, UUID managerId, String vcId, String shadowVmVmxLocation, JobExecution<DestinationReplicationState> jobExecution) {
        try {
            authManagerUtils.enableTestVmMethods(vmRef, managerId, vcId);
        } catch (Exception e) {
            jobExecution.onWarning(e, null);
        }

        log.debug("Powering off vm {} ", vmRef.getValue());
        // If the stub or the runtime read hits a missing VM, the outer catch logs it and returns
        // without unregistering or reloading.
        try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
            VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);
            // Power off is attempted only when the VM is not already poweredOff.
            if (!vm.getRuntime().powerState.equals(VirtualMachine.PowerState.poweredOff)) {
                try {
                    taskHelper.awaitSuccess(vm.powerOff(), vcConn.getSettings(), e -> {
                        throw new FailedToPowerOffVmException(vmRef.getValue(), vcId);
                    });
                } catch (ManagedObjectNotFound e) {
                    log.warn("Could not find vm {} in vc {}.", vmRef.getValue(), vcId);
                    return;
                } catch (InvalidPowerState e) {
                    if (!VirtualMachine.PowerState.poweredOff.equals(e.getExistingState())) {
                        jobExecution.onWarning(new FailedToPowerOffVmException(vmRef.getValue(), vcId), e);
                    }
                } catch (Exception e) {
                    log.error("Could not power off vm {}", vmRef.getValue(), e);
                    jobExecution.onWarning(new FailedToPowerOffVmException(vmRef.getValue(), vcId), e);
                }
            }
            jobExecution.onProgress(30);

            // With no shadow VM vmx location the VM is unregistered; with one, the VM is reloaded
            // from that path instead.
            if (shadowVmVmxLocation == null) {
                unregisterVm(vcId, vm);
            } else {
                reloadVm(shadowVmVmxLocation, vcId, vm, vcConn.getSettings(), jobExecution);
            }
        } catch (ManagedObjectNotFound e) {
            log.warn("Could not find vm {} in vc {}.", vmRef.getValue(), vcId);
        }
    }

    /**
     * A missing VM is only logged. Any other failure is converted, with
     * FailedToUnregisterVmException as the fallback, and aborts the job, unlike power-off
     * failures.
     */
    private void unregisterVm(String vcId, VirtualMachine vm) {
        try {
            vm.unregister();
        } catch (ManagedObjectNotFound e) {
            log.warn("Could not find vm {} in vc {}.", vm._getRef().getValue(), vcId);
        } catch (Exception e) {
            log.error("Could not unregister vm {}", vm._getRef().getValue(), e);
            GenericServerException fallbackEx = new FailedToUnregisterVmException(vm._getRef().getValue(), vcId);
            throw exceptionConverter.convert(e, fallbackEx);
        }
    }

    private void reloadVm(String shadowVmVmxLocation, String vcId, VirtualMachine vm, VlsiSettings settings, JobExecution<DestinationReplicationState> jobExecution) {
        try {
            // jobExecution::touch is passed as the Runnable argument while the reload task is
            // awaited.
            taskHelper.awaitSuccess(vm.reloadFromPath(shadowVmVmxLocation), settings, e -> {
                log.error("Task to reload vm {}/{} from {} failed.", vm._getRef().getValue(), vcId, shadowVmVmxLocation, e);
                throw new FailedToReloadVmException(vm._getRef().getValue(), shadowVmVmxLocation, vcId);
            }, (Runnable) jobExecution::touch);
        } catch (Exception e) {
            log.error("Failed to reload vm {}/{} from {}.", vm._getRef().getValue(), vcId, shadowVmVmxLocation, e);
            throw new FailedToReloadVmException(vm._getRef().getValue(), shadowVmVmxLocation, vcId, e);
        }
    }

    /**
     * Returns the group's active image. It returns null if there is none or if hbrsrv reports the
     * group as not found. Any other error becomes FailedToRevertImageException.
     */
    private ManagedObjectReference findImageToRevert(String replicationId) {
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationGroup group = hbrUtil.group(hbrConn, replicationId);
            ManagedObjectReference imageRef = group.getActiveImage();
            if (imageRef == null) {
                log.debug("No image found for group {}.", replicationId);
                return null;
            }

            log.debug("Found image {} for group {}.", imageRef.getValue(), replicationId);
            return imageRef;
        } catch (ManagedObjectNotFound e) {
            log.debug("Group {} not found in hbrsrv.", replicationId);
            return null;
        } catch (Exception e) {
            log.error("Error while retrieving image for group {}.", replicationId);
            throw new FailedToRevertImageException(e);
        }
    }

    /**
     * Probes the group with a cheap call. Only ManagedObjectNotFound maps to false; other
     * exceptions propagate to execute.
     */
    private boolean checkHbrsrvGroup(String replicationId) {
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationGroup group = hbrUtil.group(hbrConn, replicationId);
            // Any call on the group fails with ManagedObjectNotFound if it is gone
            group.getActiveImage();
            return true;
        } catch (ManagedObjectNotFound e) {
            return false;
        }
    }

    private DestinationReplicationState revertImage(JobExecution<DestinationReplicationState> jobExecution,
                                                    String replicationId,
                                                    ManagedObjectReference imageRef,
                                                    boolean hbrGroupExists) {

        // No image to revert, so the state is recomputed directly.
        if (imageRef == null) { return updateState(hbrGroupExists); }
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationGroup group = hbrUtil.group(hbrConn, replicationId);
            ManagedObjectReference revertTask = group.revertImage(imageRef, null);
            // The continuation ignores the task result and recomputes the state with the
            // hbrGroupExists flag captured in execute.
            return waitForHbrTaskAndResume(revertTask, jobExecution, 80, done -> updateState(hbrGroupExists));
        } catch (ManagedObjectNotFound e) {
            return updateState(hbrGroupExists);
        } catch (InvalidImageState e) {
            log.error("Failed revert image", e);
            throw new FailedToRevertImageException(e);
        }
    }

    /**
     * Re-reads the record. If the group exists, the stored recovery info is reset to NOT_STARTED,
     * with the two nulls and the true flag as passed, and the live destination state is polled.
     * Otherwise the monitor derives the recovered state from the unchanged record.
     */
    private DestinationReplicationState updateState(boolean hbrGroupExists) {
        DestinationReplicationInfo replicationInfo = replicationRepo.getDestinationReplicationInfo(replicationId);
        if (hbrGroupExists) {
            replicationInfo = replicationRepo.updateDestinationRecoveryInfo(replicationId,
                    null, null,
                    RecoveryState.NOT_STARTED,
                    true);
            return destinationGroupMonitor.pollDestinationState(replicationInfo);
        } else {
            return destinationGroupMonitor.getRecoveredState(replicationInfo);
        }
    }

    /**
     * Workflow "failoverTestCleanup" of kind "replication", keyed by the replication id.
     */
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failoverTestCleanup", "replication", replicationId);
    }
}
