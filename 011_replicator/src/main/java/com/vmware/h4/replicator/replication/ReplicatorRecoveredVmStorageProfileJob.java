/*
 * Moves a recovered VM and all its virtual disks to one datastore, optionally applying a storage
 * profile, through a vCenter relocate task. It reads the recovery state for the replication to
 * find the VM and its vCenter, opens a monitoring connection for the current manager, builds a
 * RelocateSpec from the VM's disk devices and starts the relocate. A failure to start the task and
 * a failed task are both reported as FailedToApplyNewStorageProfileException: the first is thrown,
 * the second is passed to jobExecution.onFail.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.FailedToApplyNewStorageProfileException;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.Arrays;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReplicatorRecoveredVmStorageProfileJob extends SuspendableJob<Void> {
    private static final Logger log = LoggerFactory.getLogger(ReplicatorRecoveredVmStorageProfileJob.class);

    protected final String replicationId;
    protected final RecoveryStorageProfileSettings request;

    @Autowired
    protected VcConnector vcConnector;
    @Autowired
    protected ReplicatorSecurityHolder securityHolder;
    @Autowired
    protected DestinationReplicationRepo destinationReplicationRepo;

    public ReplicatorRecoveredVmStorageProfileJob(String replicationId, RecoveryStorageProfileSettings request) {
        this.replicationId = replicationId;
        this.request = request;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        // orElseThrow with no argument throws NoSuchElementException when no recovery state
        // exists, before any connection is opened.
        RecoveryInfo recoveryInfo = destinationReplicationRepo.findRecoveryState(replicationId).orElseThrow();

        log.info("Moving VM '{}' to datastore '{}', storage profile '{}'",
                recoveryInfo.vmId, request.datastoreId, request.storageProfileId);

        // The connection stays open until waitForVcTaskAndResume returns, since that call sits
        // inside this block.
        try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(
                this.securityHolder.getManagerId(),
                recoveryInfo.vcId)) {

            ManagedObjectReference vmRef = new MoRef(VirtualMachine.class, recoveryInfo.vmId);
            VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);

            ManagedObjectReference datastoreMoRef = new MoRef(Datastore.class, request.datastoreId);
            // A null storageProfileId gives a null profile array, so neither the disks nor the VM
            // get a profile; otherwise one DefinedProfileSpec is shared by every disk and by the
            // VM.
            ProfileSpec[] profileSpec = request.storageProfileId == null ? null :
                    new ProfileSpec[] { new DefinedProfileSpec(request.storageProfileId, null, null, null) };

            // Each VirtualDisk device gets a locator to the same datastore; other devices, such as
            // controllers or network cards, are skipped.
            RelocateSpec.DiskLocator[] diskLocators = Arrays.stream(vm.getConfig().getHardware().getDevice())
                    .filter(v -> v instanceof VirtualDisk)
                    .map(disk -> new RelocateSpec.DiskLocator(disk.key, datastoreMoRef, null, null, profileSpec, null, null))
                    .toArray(RelocateSpec.DiskLocator[]::new);

            RelocateSpec relocateSpec = new RelocateSpec();
            // The VM-level datastore moves the configuration files, while the locators move each
            // disk.
            relocateSpec.setDatastore(datastoreMoRef);
            relocateSpec.setDisk(diskLocators);
            relocateSpec.setProfile(profileSpec);

            ManagedObjectReference relocateTask;

            // Only failures to start the task are caught here and wrapped with the VM id; failures
            // of the running task arrive through the handler below.
            try {
                relocateTask = vm.relocate(relocateSpec, VirtualMachine.MovePriority.defaultPriority);
            } catch (Exception e) {
                log.warn("Failed to relocate VM {} because of", recoveryInfo.vmId, e);
                throw new FailedToApplyNewStorageProfileException(e, recoveryInfo.vmId);
            }

            // Success maps to null for this Void job; on failure the exception is wrapped with the
            // VM's moref value and given to onFail. The cast selects the overload that takes a
            // failure consumer.
            return waitForVcTaskAndResume(relocateTask, jobExecution, 90, vcConn.getSettings(),
                    res -> null,
                    (Consumer<Exception>) f -> jobExecution.onFail(
                            new FailedToApplyNewStorageProfileException(f, vmRef.getValue())));
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("recoveredVmStorageProfile", "replication", replicationId);
    }
}
