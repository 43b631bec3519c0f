/*
 * Turns off replication for one VM, but only when its current replication config is dormant;
 * replications in any other state are left alone. It opens a monitoring connection to the vCenter
 * and reaches the HBR manager through the service instance's internal content. The disable call
 * returns a vCenter task, and waitForVcTaskAndResume tracks it. A deleted VM or a VM without
 * replication ends the job quietly. SuspendExecution passes through unchanged, and any other
 * failure is converted into a GenericServerException.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The {@link DisableVmFilterJob} class disables a dormant replication of a virtual machine.
 */
public class DisableVmFilterJob extends SuspendableJob<Void> {

   private static final Logger log = LoggerFactory.getLogger(DisableVmFilterJob.class);

   private final UUID managerId;
   private final String vcId;
   private final String vmId;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   @Autowired
   protected HbrUtil hbrUtil;

   public DisableVmFilterJob(final UUID managerId, final String vcId, final String vmId) {
      this.managerId = managerId;
      this.vcId = vcId;
      this.vmId = vmId;
   }

   @Override
   public Void execute(final JobExecution<Void> jobExecution) {
      // Try-with-resources closes the connection on every exit path, including when the job
      // suspends while waiting on the task.
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         final ServiceInstance vcSi = vcConn.createStub(ServiceInstance.class, "ServiceInstance");
         // Two remote calls run before any replication lookup: one fetches the internal content,
         // and one binds the manager stub to the reference it returns.
         final HbrManager filterMgr = vcConn.createStub(HbrManager.class, vcSi.retrieveInternalContent()
               .getHbrManager());

         // Building the reference makes no lookup, so a missing VM only shows up later as
         // ManagedObjectNotFound.
         final ManagedObjectReference sourceVmRef = new MoRef(VirtualMachine.class, vmId);
         try {
            // retrieveReplicationConfig raises ReplicationVmConfigFault if there is NO replication
            if (HbrUtil.isDormantReplication(filterMgr.retrieveReplicationConfig(sourceVmRef))) {
               final ManagedObjectReference taskRef = filterMgr.disableReplication(sourceVmRef);

               jobExecution.onProgress(50);

               log.debug("Disable filter task {}", taskRef);

               // Progress was reported as 50 after submission, and 90 is passed here. The
               // completion function ignores the task result and returns null, because the job
               // yields Void.
               waitForVcTaskAndResume(taskRef, jobExecution, 90, vcConn.getSettings(), ignored -> null,
                     new GenericServerException());
            }
         } catch (final ManagedObjectNotFound monf) {
            log.debug("The virtual machine was deleted, nothing to stop", monf);
         } catch (final ReplicationVmConfigFault e) {
            log.debug("The virtual machine is NOT configured for replication");
         } catch (final SuspendExecution e) {
            throw e;
         } catch (final Exception e) {
            log.debug("Unable to disable filter", e);
            throw this.exceptionConverter.convert(e, new GenericServerException(e));
         }
      }
      // Reached after a disable task finishes, or when there was nothing to disable.
      return null;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // The target key joins the vCenter and VM ids with a colon, for example "vc1" and "vm-42"
      // give "vc1:vm-42".
      return new WorkflowInfo("disableFilter", "vc", vcId + ":" + vmId);
   }
}
