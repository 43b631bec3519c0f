/*
 * Tears down the source side of a replication. It first stops any offline sync still running, then
 * reads the VM's replication config through the HBR manager of the vCenter that manages it. It
 * disables replication there only when that config carries this replication id, and finally
 * removes the local source replication record. Progress is reported at 0, 10 and 50, and the
 * disable task then takes it toward 90. A VM that is missing from inventory, or that is no longer
 * enabled for replication, is skipped and the local record is still removed; other read failures
 * are converted and thrown.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.FailedToDisableReplicationException;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.lwdproxy.LwdProxyRouteManager;
import com.vmware.h4.replicator.model.VcVm;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.services.OfflineSyncStopper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InsufficientResourcesFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationConfigFault;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.VmConfigFault;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DestroySourceJob extends AbstractSourceReplicationJob<Void> {
    private static final Logger log = LoggerFactory.getLogger(DestroySourceJob.class);

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected SourceReplicationRepo sourceReplicationRepo;

    @Autowired
    protected LwdProxyRouteManager lwdProxyRouteManager;

    @Autowired
    protected OfflineSyncStopper offlineSyncStopper;

    @Autowired
    protected ExceptionConversionService exceptionConverter;

    /**
     * The id is passed to the superclass; execute and getWorkflowInfo read it from there as
     * replicationId.
     */
    public DestroySourceJob(String replicationId) {
        super(replicationId);
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        jobExecution.onProgress(0);
        log.debug("Stopping source replication {}", replicationId);

        // The stored VM record supplies vcId, vmId and managerUuid, which every later call in this
        // method uses.
        VcVm replicatedVm = sourceReplicationRepo.getReplicatedVm(replicationId);
        // The offline sync is stopped before any vCenter work, using the same vc, vm and manager
        // identifiers as the connection below.
        if (replicatedVm.offlineSyncOngoing) {
            offlineSyncStopper.stopOfflineSync(
                replicationId,
                replicatedVm.vcId,
                replicatedVm.vmId,
                replicatedVm.managerUuid
            );
        }

        jobExecution.onProgress(10);
        // The monitoring connection is chosen by manager UUID and vCenter id, and it is closed on
        // every exit, including the converted exceptions thrown inside.
        try (VcConnection vcConn =
            vcConnector.acquireMonitoringConnection(replicatedVm.managerUuid, replicatedVm.vcId)) {

            // The ServiceInstance stub is needed only to read internal content, which holds the
            // HBR manager reference used to build the next stub.
            ServiceInstance vcSi =
                (ServiceInstance) vcConn.createStub(ServiceInstance.class, "ServiceInstance");
            HbrManager filterMgr = (HbrManager) vcConn.createStub(HbrManager.class,
                vcSi.retrieveInternalContent().getHbrManager());
            // The reference is built straight from vmId without any lookup, so a VM that no longer
            // exists only shows up as ManagedObjectNotFound on the call below.
            ManagedObjectReference sourceVmRef = new MoRef(VirtualMachine.class, replicatedVm.vmId);

            // configSpec stays null when the VM is missing or not enabled for replication, which
            // sends control to the plain record removal further down.
            ReplicationConfigSpec configSpec = null;
            try {
                configSpec = filterMgr.retrieveReplicationConfig(sourceVmRef);
            } catch (ReplicationVmConfigFault e) {
                String replicationNotEnabledReason =
                    ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled.name();
                // Only the replicationNotEnabled reason is tolerated; any other reason from this
                // fault is treated like the general failure below.
                if (replicationNotEnabledReason.equals(e.getReason())) {
                    // "VM is not enabled for replication". This is ok.
                    log.warn("Skipping virtual machine " + replicatedVm.vmId
                            + ". VM is not enabled for replication. ");
                } else {
                    log.error("Cannot read replication status for virtual machine {}",
                        replicatedVm.vmId, e);
                    GenericServerException fallbackEx =
                        new FailedToDisableReplicationException(replicationId);
                    // The converter receives both the original fault and a
                    // FailedToDisableReplicationException as fallback, and whatever it returns is
                    // thrown.
                    throw exceptionConverter.convert(e, fallbackEx);
                }
            } catch (ManagedObjectNotFound e) {
                log.warn("Skipping virtual machine " + replicatedVm.vmId
                        + ". VM is not found in VC inventory. ");
            } catch (Exception e) {
                log.error("Cannot read replication status for virtual machine {}",
                    replicatedVm.vmId, e);
                GenericServerException fallbackEx =
                    new FailedToDisableReplicationException(replicationId);
                throw exceptionConverter.convert(e, fallbackEx);
            }

            jobExecution.onProgress(50);
            // Replication is disabled only if the VM's current config belongs to this replication.
            // For example, if the VM was re-enabled under id B while this job is for id A, the B
            // replication is left untouched and only A's record is removed.
            if (configSpec != null && replicationId.equals(configSpec.vmReplicationId)) {
                try {
                    ManagedObjectReference taskRef = filterMgr.disableReplication(sourceVmRef);
                    log.debug("Disable filter task {}", taskRef);
                    // The disable task is waited on with 90 as the progress value, and record
                    // removal is passed as the step to run afterwards, so the record is dropped
                    // only after the task path. The FailedToDisableReplicationException is handed
                    // to the helper as its fallback.
                    waitForVcTaskAndResume(taskRef, jobExecution, 90, vcConn.getSettings(),
                        (resumed) -> {
                            return removeSourceReplication();
                        },
                        new FailedToDisableReplicationException(replicationId));
                } catch (ReplicationConfigFault | TaskInProgress
                    | VmConfigFault | ConcurrentAccess | FileFault
                    | InvalidName | DuplicateName | InvalidState | InsufficientResourcesFault
                    | InvalidDatastore e) {
                    GenericServerException fallbackEx =
                        new FailedToDisableReplicationException(replicationId);
                    throw exceptionConverter.convert(e, fallbackEx);
                }
            } else {
                // With no matching config there is nothing to disable in vCenter, so only the
                // local record is removed.
                removeSourceReplication();
            }
        }

        return null;
    }

    public WorkflowInfo getWorkflowInfo() {
        // Identifies this job as the destroySource workflow on the replication entity with this
        // id.
        return new WorkflowInfo("destroySource", "replication", replicationId);
    }
}
