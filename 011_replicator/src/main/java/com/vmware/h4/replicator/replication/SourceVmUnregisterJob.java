/*
 * Unregisters the VM of an existing source replication from its vCenter. It looks up the
 * replication by id and, if the record is missing, fails with ReplicationNotFoundException before
 * any connection is made. It then calls unregister on the VM stub built from the stored vCenter
 * and VM ids. The call is synchronous and has no resume step, so the job result is always null.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vlsi.client.vc.VcConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job to unregister a source replicated VM.
 */
public class SourceVmUnregisterJob extends SuspendableJob<Void> {

   private static final Logger log = LoggerFactory.getLogger(SourceVmUnregisterJob.class);

   protected final String replicationId;
   @Autowired protected SourceReplicationRepo replicationRepo;
   @Autowired protected VcConnector vcConnector;
   @Autowired protected ExceptionConversionService exceptionConverter;

   public SourceVmUnregisterJob(String replicationId) {
      this.replicationId = replicationId;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      jobExecution.onProgress(0);
      log.debug("Unregistering VM for source replication {}", replicationId);

      // The stored record supplies both vcId and vmId, so both come from the same replication.
      final SourceReplication replication = replicationRepo.findById(replicationId);
      if (replication == null) {
         throw new ReplicationNotFoundException(replicationId);
      }

      try (VcConnection vcConn = vcConnector.acquire(replication.vcId)) {
         VirtualMachine vm = vcConn.createStub(VirtualMachine.class, replication.vmId);

         // Only TaskInProgress and InvalidPowerState are converted through the exception service.
         // Other exceptions propagate unchanged.
         try {
            vm.unregister();
         } catch (TaskInProgress | InvalidPowerState e) {
            throw exceptionConverter.convert(e);
         }
      }

      return null;
   }

   /**
    * Identifies the workflow by the replication id rather than the VM id.
    */
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("unregisterSourceVm", "replication", replicationId);
   }
}
