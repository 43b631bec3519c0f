/*
 * Reconfigures a vApp replication through MultiReplicationsReconfigureJob, supplying the vApp's VM
 * replications and choosing the finishing step. execute only logs and delegates to the parent.
 * When the vApp replication came from vCenter, onReconfigureFinished goes through renameVApp,
 * which may apply a new vApp name from the settings; otherwise it goes straight to onSuccess.
 * onSuccess reloads the replication from replicationService, so the result reflects the stored
 * state after any rename.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VappReplicationDuplicateNameException;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSourceReconfigure;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.replication.LocalVappReplicationService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.List;

import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

public class VappReconfigureJob extends MultiReplicationsReconfigureJob<VappReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(VappReconfigureJob.class);

    protected final String replicationId;
    @Autowired
    protected LocalVappReplicationService replicationService;

    public VappReconfigureJob(String replicationId, C4ReplicationReconfigureSettings settings) {
        super(settings);
        this.replicationId = replicationId;
    }

    @Override
    public VappReplicationInfo execute(JobExecution<VappReplicationInfo> jobExecution) {
        log.debug("Reconfiguring vApp replication: {} with settings: {}", replicationId, settings);

        return super.execute(jobExecution);
    }

    @Override
    protected VappReplicationInfo onReconfigureFinished(JobExecution<VappReplicationInfo> jobExecution, List<SingleVmReplicationInfo> results) {
        // Renaming is tried only for replications the repository marks as coming from vCenter.
        return vappReplicationRepo.isFromVcenterReplication(replicationId) ?
                    renameVApp(jobExecution, results) :
                    onSuccess(jobExecution, results);
    }

    @Override
    protected List<VmReplication> getVmReplications() {
        // Filtered by currentOwner() and the admin flag; an empty list is treated as a missing
        // vApp.
        List<VmReplication> replications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());

        if (replications.isEmpty()) {
            log.warn("vApp doesn't exist or has no children: {}", replicationId);
            throw new VAppReplicationNotFoundException(replicationId);
        }

        return replications;
    }

    protected VappReplicationInfo renameVApp(JobExecution<VappReplicationInfo> jobExecution, List<SingleVmReplicationInfo> results) {
        ReplicationSourceReconfigure sourceReconfigure = settings.sourceReconfigure;
        // All three checks must hold: reconfigure source given, of vCenter vApp kind, and with a
        // non-null name. Otherwise no rename happens and the method falls through to onSuccess.
        if (sourceReconfigure != null && sourceReconfigure.isVcVappSource() && sourceReconfigure.asVcVapp().vappName != null) {
            String newVAppName = sourceReconfigure.asVcVapp().vappName;
            log.debug("Changing VApp name to {}", newVAppName);
            try {
                vappReplicationRepo.updateVAppName(replicationId, newVAppName);
            } catch (DataIntegrityViolationException e) {
                if (e.getCause() instanceof ConstraintViolationException) {
                    log.warn("Could not rename vApp replication: " + replicationId, e);
                    ConstraintViolationException cv = (ConstraintViolationException) e.getCause();
                    String constraintName = cv.getConstraintName();
                    if ("uk_source_vapp_id".equals(constraintName)) {
                        throw new VappReplicationDuplicateNameException(newVAppName);
                    }
                }
                throw e;
            }
            // Reported only after the rename is stored; when no rename is attempted, progress is
            // not set to 95 here.
            jobExecution.onProgress(95);
        }
        return onSuccess(jobExecution, results);
    }

    /**
     * The child results are only logged; the returned value is a fresh read of the vApp
     * replication, not built from those results.
     */
    protected VappReplicationInfo onSuccess(JobExecution<VappReplicationInfo> jobExecution, List<SingleVmReplicationInfo> results) {
        log.trace("{} complete with result: {}", getWorkflowInfo(), results);
        VappReplicationInfo updatedReplication = replicationService.replication(replicationId);
        return updatedReplication;
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Workflow "reconfigure" on "vappReplication", identified by this vApp replication id.
        return new WorkflowInfo("reconfigure", "vappReplication", replicationId);
    }
}
