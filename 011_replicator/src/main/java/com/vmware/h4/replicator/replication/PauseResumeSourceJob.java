/*
 * Pauses or resumes replication of a source VM through vCenter's HbrManager, then waits on the
 * returned vCenter task through SuspendableJob's waitForVcTaskAndResume. The task is started
 * inside a short-lived connection, and only the task reference and connection settings leave it.
 * The wait and its callbacks run after that connection is closed. On success a resume also turns
 * repository monitoring back on, and both directions return the polled VM state. On task failure,
 * a ManagedObjectNotFound fault is reported as a deleted source VM.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.exceptions.SourceVmDeletedException;
import com.vmware.h4.replicator.api.exceptions.FailedToPauseReplicationException;
import com.vmware.h4.replicator.api.exceptions.FailedToResumeReplicationException;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.monitoring.source.SourceGroupMonitor;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PauseResumeSourceJob
        extends SuspendableJob<SourceReplicationState> {
    private static final Logger log = LoggerFactory
            .getLogger(PauseResumeSourceJob.class);

    /**
     * Both repository fields have the same type: this one is used for the lookup, and
     * sourceReplicationRepo for the monitoring update.
     */
    @Autowired
    protected SourceReplicationRepo replicationRepo;
    @Autowired
    protected VcConnector vcConnector;
    @Autowired
    protected SourceGroupMonitor sourceGroupMonitor;
    @Autowired
    protected SourceReplicationRepo sourceReplicationRepo;

    protected final boolean isPause;
    protected final String replicationId;

    public PauseResumeSourceJob(boolean isPause, String replicationId) {
        this.isPause = isPause;
        this.replicationId = replicationId;
    }

    /**
     * Throws ReplicationNotFoundException before touching vCenter if the id is unknown; otherwise
     * the job's result comes from doPauseResume.
     */
    @Override
    public SourceReplicationState execute(
            JobExecution<SourceReplicationState> jobExecution) {
        jobExecution.onProgress(0);
        SourceReplication replication =
                this.replicationRepo.findById(this.replicationId);
        if (replication == null) {
            throw new ReplicationNotFoundException(this.replicationId);
        }
        jobExecution.onProgress(10);
        return doPauseResume(jobExecution, replication);
    }

    /**
     * Starting the task is synchronous and throws on failure; waiting for it and handling its
     * outcome are done through callbacks.
     */
    protected SourceReplicationState doPauseResume(
            JobExecution<SourceReplicationState> jobExecution,
            SourceReplication replication) {
        ManagedObjectReference pauseResumeTaskRef;
        VlsiSettings settings;
        try (VcConnection vcConn =
                this.vcConnector.acquire(replication.vcId)) {
            // The ServiceInstance stub uses the fixed managed object id; its internal content
            // supplies the HbrManager reference.
            ServiceInstance vcSi = vcConn.createStub(
                ServiceInstance.class,
                "ServiceInstance");
            HbrManager hbrManager = vcConn.createStub(
                HbrManager.class,
                vcSi.retrieveInternalContent().getHbrManager());
            // The VM reference is built from the stored vmId, so a VM deleted in vCenter surfaces
            // either here or as a task failure.
            ManagedObjectReference vmRef =
                new MoRef(VirtualMachine.class, replication.vmId);
            if (this.isPause) {
                pauseResumeTaskRef = hbrManager.pauseReplication(vmRef);
            } else {
                pauseResumeTaskRef = hbrManager.resumeReplication(vmRef);
            }

            // The settings are kept so the task can still be awaited after this connection is
            // closed at the end of the block.
            settings = vcConn.getSettings();
        } catch (Exception e) {
            log.error("Failed to " + (this.isPause ? "pause" : "resume")
                    + " replication", e);
            if (this.isPause) {
                throw new FailedToPauseReplicationException(
                    this.replicationId, e);
            } else {
                throw new FailedToResumeReplicationException(
                    this.replicationId, e);
            }
        }
        // The success callback ignores the task result and returns the VM state polled after the
        // task completes.
        return waitForVcTaskAndResume(
                pauseResumeTaskRef,
                jobExecution,
                90,
                settings,
                __ -> {
                    // Only resume sets monitoring to true; pause leaves the stored monitoring flag
                    // as it is.
                    if (!this.isPause) {
                        this.sourceReplicationRepo.update(
                                this.replicationId,
                                r -> r.withMonitoring(true));
                    }

                    return this.sourceGroupMonitor.pollVm(replication);
                },
                e -> onFail(jobExecution, replication, e));
    }

    /**
     * A missing managed object is reported as SourceVmDeletedException for the stored vmId; every
     * other error goes through the exception converter.
     */
    private void onFail(JobExecution<SourceReplicationState> jobExecution,
                        SourceReplication replication,
                        Exception e) {
        jobExecution.onFail(e instanceof ManagedObjectNotFound
                ? new SourceVmDeletedException(replication.vmId)
                : exceptionConverter.convert(e));
    }

    /**
     * The workflow name depends on the direction, so pause and resume of one replication are
     * distinct workflows.
     */
    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(this.isPause
                ?"pauseSource"
                :"resumeSource",
                "replication",
                this.replicationId);
    }
}
