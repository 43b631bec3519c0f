/*
 * Reconfigures a recovered vCloud VM to use a given storage profile, then records that profile on
 * the VM replication through the success callback handed to nextStep. execute gets a client from
 * vcloudConnector, loads the VM and sets the profile reference on it. It then clears per-disk
 * overrides in the VM spec section and submits a reconfigure task, passing the task id to nextStep
 * together with a success callback and a failure callback. Any error other than SuspendExecution
 * reaches the caller as FailedToChangeStoragePolicyException carrying the target profile id.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToChangeStoragePolicyException;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmSpecSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.VcloudClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job for changing the storage profile of recovered VMs.
 */
public class RecoveredVmStorageProfileJob extends C4BaseJob implements Job<Void> {

    private static final Logger log = LoggerFactory.getLogger(RecoveredVmStorageProfileJob.class);

    /**
     * Fixed at construction: vmReplicationId keys the repository update and the workflow info,
     * vcdVmId addresses the VM in vCloud, and storageProfileId is the profile to apply.
     */
    protected final String vmReplicationId;
    protected final String vcdVmId;
    protected final String storageProfileId;

    @Autowired
    protected VmReplicationRepo vmReplicationRepo;

    public RecoveredVmStorageProfileJob(String vmReplicationId, String vcdVmId, String storageProfileId) {
        this.vmReplicationId = vmReplicationId;
        this.vcdVmId = vcdVmId;
        this.storageProfileId = storageProfileId;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        log.info("Changing storage profile for VM replication '{}'", vmReplicationId);
        // Progress is reported as 10 before any remote call; the later step hands 90 to nextStep.
        jobExecution.onProgress(10);
        // try-with-resources closes the client on every exit, including the SuspendExecution
        // thrown on the way out of nextStep.
        try (VcloudClient vcloud = vcloudConnector.acquire()) {
            VmType vm = vcloud.getVm(vcdVmId);
            ReferenceType storageProfileRef = vcloud.createStorageProfileRef(storageProfileId);
            vm.setStorageProfile(storageProfileRef);
            // Takes the first section whose value is a VmSpecSectionType. If there is none,
            // orElseThrow raises NoSuchElementException, which the generic catch wraps as a
            // storage-policy failure.
            var vmSpecSection = (VmSpecSectionType) vm.getSection().stream()
                    .filter(s -> s.getValue() instanceof VmSpecSectionType)
                    .findFirst()
                    .orElseThrow()
                    .getValue();
            // Every disk has overrideVmDefault cleared, so the reconfigure sends no per-disk
            // override of the VM-level setting changed above.
            vmSpecSection.getDiskSection().getDiskSettings().forEach(disk -> disk.setOverrideVmDefault(false));
            vmSpecSection.setModified(true);
            TaskType changeStoragePolicyTask = vcloud._reconfigureVm(vcdVmId, vm);
            // The success callback ignores both of its arguments, stores the new profile id for
            // the replication and returns null; the failure callback reports through
            // jobExecution.onFail rather than throwing.
            return nextStep(jobExecution, changeStoragePolicyTask.getId(), 90, (unused1, unused2) -> {
                vmReplicationRepo.updateRecoveredStorageProfile(vmReplicationId, storageProfileId);
                return null;
            }, (debugInformation, details, taskId, e) ->
                    jobExecution.onFail(new FailedToChangeStoragePolicyException(e, storageProfileId)));
        } catch (SuspendExecution e) {
            // Rethrown unchanged so the engine's suspension is not converted into a failure by the
            // broader catch below; this catch must stay first.
            throw e;
        } catch (Exception e) {
            throw new FailedToChangeStoragePolicyException(e, storageProfileId);
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("changeStorageProfile", "vmReplication", vmReplicationId);
    }
}
