/*
 * Deletes one instance of a destination replication on the HBR server and waits for the delete
 * task through SuspendableJob's waitForHbrTaskAndResume. The group is found by replication and
 * instance id. An instance that matches the group's active image is rejected up front with
 * InvalidInstance. Task failures are mapped to job failures in callbacks, and synchronous HBR
 * faults are converted and rethrown. The job produces no value, so its result is null.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.HbrTaskMonitoringException;
import com.vmware.h4.replicator.api.exceptions.InvalidInstance;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.vim.binding.hbr.replica.GroupImage;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vlsi.client.VlsiConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PruneInstanceDestinationJob extends
        SuspendableJob<Void> {
    private static final Logger log = LoggerFactory
            .getLogger(PruneInstanceDestinationJob.class);

    protected final String replicationId;
    protected final String instanceId;

    @Autowired
    protected HbrConnector hbrConnector;
    @Autowired
    protected HbrUtil hbrUtil;
    /**
     * Used both for synchronous faults in execute and for task failures reported through the
     * failure callback.
     */
    @Autowired
    protected ExceptionConversionService exceptionConverter;

    public PruneInstanceDestinationJob(String replicationId, String instanceId) {
        this.replicationId = replicationId;
        this.instanceId = instanceId;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        jobExecution.onProgress(0);
        log.info("Deleting instance {} of replication {}", instanceId,
                replicationId);
        // The HBR connection is only held while the task is started and the wait is set up;
        // try-with-resources closes it afterwards.
        try (VlsiConnection hbrConn = this.hbrConnector.acquire()) {
            ReplicationGroup hbrGroup = hbrUtil.groupByInstanceId(hbrConn,
                    replicationId,
                    instanceId);

            // With no active image (null reference), the active-instance check is skipped and the
            // delete goes ahead.
            ManagedObjectReference imageMor = hbrGroup.getActiveImage();
            if (imageMor != null) {
                GroupImage image = hbrConn.createStub(GroupImage.class,
                        imageMor);
                // The ids are compared ignoring case, so "ABC" and "abc" count as the same
                // instance and the delete is refused.
                if (this.instanceId.equalsIgnoreCase(image.getInstanceId())) {
                    throw new InvalidInstance(instanceId);
                }
            }

            ManagedObjectReference task = hbrGroup.deleteInstance(
                    this.instanceId);
            return this.waitForHbrTaskAndResume(
                    task,
                    jobExecution,
                    100,
                    success -> {
                        log.info("Resetting instance details");
                        return this.finishWorkflow();
                    },
                    e -> {
                        if (e instanceof InvalidArgument &&
                                "instanceId".equals(((InvalidArgument) e).getInvalidProperty())) {
                            jobExecution.onFail(new InvalidInstance(instanceId));
                        }
                        else {
                            jobExecution.onFail(exceptionConverter.convert(e));
                        }
                    },
                    taskRef -> jobExecution.onFail(
                            new HbrTaskMonitoringException(taskRef.getValue())));
        } catch (HbrFault | InvalidArgument e) {
            log.error("Unable to delete instance in HBR server.", e);
            throw exceptionConverter.convert(e);
        }
    }

    /**
     * Called from the success callback once the delete task completes; it logs and returns null,
     * the only value a Void result can have.
     */
    protected Void finishWorkflow() {
        log.info("Successfully deleted instance {} of replication {}",
                instanceId,
                replicationId);
        return null;
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("pruneInstance", "replication", replicationId);
    }
}
