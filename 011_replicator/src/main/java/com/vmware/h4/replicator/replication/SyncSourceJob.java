/*
 * Starts a manual sync of one source replication on its vCenter Server and reports the outcome
 * through the job engine. execute checks the replication record and reads the VM power state.
 * triggerSync then updates the repo and asks the HBR manager for an online instance when the VM is
 * powered on, or an offline instance otherwise. The returned vCenter task goes to the task monitor
 * with one of two handlers. For an online sync the job suspends and SyncTaskHandler later
 * completes or fails it; for an offline sync the job returns at once and OfflineSyncTaskHandler
 * only runs the offline-sync cleanup when the task ends.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.exceptions.common.TimeoutException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.exceptions.SourceReplicationNotFoundException;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SyncRequestResult;
import com.vmware.h4.replicator.monitoring.vc.task.VimTaskMonitor;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.services.OfflineSyncStopper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.ReplicationVmFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SyncSourceJob extends SuspendableJob<SyncRequestResult>
        implements Job<SyncRequestResult> {
    private static final Logger log =
            LoggerFactory.getLogger(SyncSourceJob.class);

    public final String replicationId;

    @Autowired
    protected SourceReplicationRepo sourceReplicationRepo;
    @Autowired
    protected VcConnector vcConnector;
    @Autowired
    protected OfflineSyncStopper offlineSyncStopper;
    @Autowired
    protected ExceptionConversionService exceptionConverter;

    public SyncSourceJob(String replicationId) {
        this.replicationId = replicationId;
    }

    public SyncRequestResult execute(JobExecution<SyncRequestResult> jobExecution) {

        log.debug("Requesting manual sync for {}", replicationId);
        // The existence check and the null check after findById raise different exceptions: an
        // unknown id gives SourceReplicationNotFoundException, while a record that exists but
        // loads as null gives ReplicationNotFoundException.
        if (!sourceReplicationRepo.exists(replicationId)) {
            throw new SourceReplicationNotFoundException(replicationId);
        }

        SourceReplication sourceReplication = sourceReplicationRepo.findById(replicationId);
        if (sourceReplication == null) {
            throw new ReplicationNotFoundException(replicationId);
        }

        // The connection to the replication's vCenter is closed by try-with-resources on every
        // exit, including the SuspendExecution throw. The monitor registration keeps the
        // connection settings and task reference as its key.
        try (VcConnection vcConn = vcConnector.acquire(sourceReplication.vcId)){

            ManagedObjectReference sourceVmRef = new MoRef(VirtualMachine.class, sourceReplication.vmId);
            VirtualMachine sourceVm = vcConn.createStub(VirtualMachine.class, sourceVmRef);
            // The power state read here picks both the HBR call (createInstance or
            // startOfflineInstance) and the handler registered afterwards.
            boolean poweredOn = VirtualMachine.PowerState.poweredOn.equals(sourceVm.getRuntime().getPowerState());
            // Each request gets a fresh random key. It becomes the key in the result unless HBR
            // reports an ongoing instance, in which case the fault's own instance id is returned
            // instead.
            String instanceKey = "h4replica-" + UUID.randomUUID();
            ManagedObjectReference taskRef = triggerSync(getHbrFilter(vcConn), sourceVmRef, instanceKey, poweredOn);
            if (poweredOn) {
                vimTaskMonitor.register(
                        new EntityInfo.EntityKey(vcConn.getSettings(), taskRef),
                        new SyncTaskHandler(
                                jobExecution,
                                instanceKey,
                                exceptionConverter)
                );
                // Suspends the job; its result arrives later when SyncTaskHandler calls onComplete
                // or onFail on jobExecution.
                throw new SuspendExecution();
            }
            // For a powered-off VM the task is still monitored, but only so that
            // offlineSyncStopper runs once it completes, fails or times out. The job does not wait
            // for that.
            vimTaskMonitor.register(
                    new EntityInfo.EntityKey(vcConn.getSettings(), taskRef),
                    new OfflineSyncTaskHandler(
                            jobExecution,
                            replicationId,
                            instanceKey,
                            () ->
                                offlineSyncStopper.stopOfflineSync(replicationId, sourceReplication.vcId, sourceReplication.vmId, sourceReplication.managerId)
                    ));

            // The offline result is reported as started as soon as the task is submitted, before
            // its outcome is known.
            return new SyncRequestResult(instanceKey, SyncRequestResult.Result.NEW_INSTANCE_STARTED);
        }
    }

    /**
     * Marks the replication as monitored before calling HBR, and for offline syncs also records
     * the offline sync in the repo first. These repo updates are not reverted here if the HBR call
     * throws. Only ReplicationVmFault and InvalidState go through exceptionConverter; other
     * exceptions propagate unchanged.
     */
    protected ManagedObjectReference triggerSync(HbrManager filterMgr, ManagedObjectReference sourceVmRef, String instanceKey, boolean online) {

        if (log.isDebugEnabled()) {
            log.debug("Requesting {} instance for vm {}", online ? "online" : "offline", sourceVmRef.getValue());
        }

        sourceReplicationRepo.update(replicationId, (r) -> r.withMonitoring(true));

        try {
            if (!online) {
                sourceReplicationRepo.startOfflineSync(replicationId);
            }
            return (online)
                ? filterMgr.createInstance(sourceVmRef, instanceKey)
                : filterMgr.startOfflineInstance(sourceVmRef, instanceKey);
        } catch (ReplicationVmFault | InvalidState e) {
            throw exceptionConverter.convert(e);
        }
    }

    /**
     * Reaches HbrManager through the ServiceInstance's internal content, then wraps that reference
     * in a stub on the same connection.
     */
    protected HbrManager getHbrFilter(VcConnection vcConn) {
        ServiceInstance vcSi = vcConn.createStub(ServiceInstance.class, "ServiceInstance");
        return vcConn.createStub(HbrManager.class, vcSi.retrieveInternalContent().getHbrManager());
    }

    /**
     * Ignores keepAlive and progress, so it never touches the job execution. Each of taskComplete,
     * taskFailed and taskTimeout runs the same cleanup.
     */
    protected static class OfflineSyncTaskHandler implements VimTaskMonitor.TaskUpdateHandler {
        public final JobExecution<SyncRequestResult> jobExecution;
        public final String replicationId;
        public final String instanceKey;
        protected final Runnable cleanup;

        public OfflineSyncTaskHandler(
                JobExecution<SyncRequestResult> jobExecution, String replicationId,
                String instanceKey, Runnable cleanup) {

            this.jobExecution = jobExecution;
            this.replicationId = replicationId;
            this.instanceKey = instanceKey;
            this.cleanup = cleanup;
        }

        public void keepAlive() {

        }

        public void taskComplete(Object result) {
            if (log.isDebugEnabled()) {
                log.debug("Offline sync task succeeded for replication: {}, key: {}", replicationId, instanceKey);
            }
            cleanup.run();
        }

        public void taskProgress(int progress) {
        }

        public void taskFailed(Exception cause) {
            log.warn("Offline sync task failure for replication: " + replicationId + ", key: " + instanceKey, cause);
            cleanup.run();
        }

        public void taskTimeout() {
            log.warn("Offline sync task timeout for replication: {}, key: {}", replicationId, instanceKey);
            cleanup.run();
        }
    }

    /**
     * Turns task-monitor callbacks into job engine calls for an online sync: keepAlive touches the
     * execution and progress is forwarded as is.
     */
    protected static class SyncTaskHandler implements VimTaskMonitor.TaskUpdateHandler {
        private static final Logger log = LoggerFactory.getLogger(SyncTaskHandler.class);
        public final JobExecution<SyncRequestResult> jobExecution;
        public final String instanceKey;
        public final ExceptionConversionService exceptionConverter;

        public SyncTaskHandler(
                JobExecution<SyncRequestResult> jobExecution,
                String instanceKey, ExceptionConversionService exceptionConverter) {

            this.jobExecution = jobExecution;
            this.instanceKey = instanceKey;
            this.exceptionConverter = exceptionConverter;
        }

        public void keepAlive() {
            jobExecution.touch();
        }

        public void taskComplete(Object result) {
            log.debug("Triggered new instance {}", result);
            jobExecution.onComplete(new SyncRequestResult(instanceKey, SyncRequestResult.Result.NEW_INSTANCE_STARTED));
        }

        public void taskProgress(int progress) {
            jobExecution.onProgress(progress);
        }

        public void taskFailed(Exception cause) {
            if (cause instanceof ReplicationVmFault) {
                ReplicationVmFault fault = (ReplicationVmFault) cause;
                // The condition groups as (reason invalidState and state active) or state syncing,
                // so a syncing state matches whatever the reason. For example, reason invalidState
                // with state active, or any reason with state syncing, completes the job with
                // FOUND_ONGOING_INSTANCE and the fault's instance id rather than instanceKey.
                if ((ReplicationVmFault.ReasonForFault.invalidState.toString().equals(fault.getReason())
                        && HbrManager.ReplicationVmInfo.State.active.toString().equals(fault.getState())) ||
                        HbrManager.ReplicationVmInfo.State.syncing.toString().equals(fault.getState())) {
                    log.debug("Instance {} already in progress", fault.getInstanceId());
                    jobExecution.onComplete(new SyncRequestResult(fault.getInstanceId(), SyncRequestResult.Result.FOUND_ONGOING_INSTANCE));
                    return;
                }
                log.debug("ReplicationVmFault reason: {}", fault.getReason());
            }
            // Any other exception fails the job with its converted form, including a
            // ReplicationVmFault with a different reason or state.
            jobExecution.onFail(exceptionConverter.convert(cause));
        }

        public void taskTimeout() {
            // A timeout fails the job instead of leaving it suspended.
            jobExecution.onFail(new TimeoutException("vCenter Server's HBR Manager"));
        }
    }

    /**
     * Identifies the job to the engine as a sync of this replication.
     */
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("sync", "replication", replicationId);
    }
}
