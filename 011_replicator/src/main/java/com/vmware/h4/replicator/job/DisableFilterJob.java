/*
 * Disables replication filtering for a source vm. It first checks the stored replication entity:
 * it returns early if no filter is configured, and it stops any ongoing offline sync. It then asks
 * the vc replication manager to disable replication for the vm and waits for the resulting task. A
 * successful task, a vm that no longer exists and a vm not set up for replication all end the same
 * way, with the replication marked as having no filter configured. Other failures are converted
 * into an error, with a disable-replication failure as the fallback.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.replicator.api.exceptions.FailedToDisableReplicationException;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.model.SourceReplicationEntity;
import com.vmware.h4.replicator.model.SourceReplicationRepository;
import com.vmware.h4.replicator.replication.AbstractSourceReplicationJob;
import com.vmware.h4.replicator.services.OfflineSyncStopper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DisableFilterJob extends AbstractSourceReplicationJob<Void> implements Job<Void> {
   private static final Logger log = LoggerFactory.getLogger(DisableFilterJob.class);

   @Autowired
   protected SourceReplicationRepository sourceReplicationRepository;
   @Autowired
   protected VcConnector vcConnector;
   @Autowired
   protected ExceptionConversionService exceptionConverter;
   @Autowired
   protected OfflineSyncStopper offlineSyncStopper;

   public DisableFilterJob(final String replicationId) {
      super(replicationId);
   }

   @Override
   public Void execute(final JobExecution<Void> jobExecution) {
      // A missing replication fails the job with a not-found error before any vc work.
      SourceReplicationEntity replicationEntity = sourceReplicationRepository.findById(replicationId)
            .orElseThrow(() -> new ReplicationNotFoundException(replicationId));

      // Returns without error and without touching the vc, so a repeated run ends here.
      if (!replicationEntity.isFilterConfigured()) {
         log.warn("Filter for {} can't be stopped - it's not configured!", replicationId);
         return null;
      }

      if (replicationEntity.isOfflineSyncOngoing()) {
         offlineSyncStopper.stopOfflineSync(replicationId, replicationEntity.getVcId(), replicationEntity.getVmId(),
               replicationEntity.getManager().getInstanceId());
      }

      // Read from the second repository, which supplies the manager, vc and vm ids used for the
      // connection and the vm reference.
      final SourceReplication replication = sourceReplicationRepo.findById(replicationId);
      jobExecution.onProgress(10);

      log.debug("Stopping filter for replication {}", replication);

      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(replication.managerId, replication.vcId)) {
         final ServiceInstance vcSi = vcConn.createStub(ServiceInstance.class, "ServiceInstance");
         final HbrManager filterMgr = vcConn.createStub(HbrManager.class,
               vcSi.retrieveInternalContent()
                     .getHbrManager()
         );
         final ManagedObjectReference sourceVmRef = new MoRef(VirtualMachine.class, replication.vmId);

         // Built once and handed both to the task wait and to the generic error conversion below.
         GenericServerException fallbackException = new FailedToDisableReplicationException(replicationId);

         try {
            final ManagedObjectReference taskRef = filterMgr.disableReplication(sourceVmRef);
            jobExecution.onProgress(50);
            log.debug("Disable filter task {}", taskRef);

            // Moves progress toward 90 while waiting; updateReplicationInfo is the callback run
            // when the wait resumes.
            waitForVcTaskAndResume(taskRef, jobExecution, 90, vcConn.getSettings(), (__) -> updateReplicationInfo(),
                  fallbackException
            );

         } catch (ManagedObjectNotFound monf) {
            // A vm that has vanished has no filter left to disable, so the replication is marked
            // unconfigured just as if the task had succeeded.
            log.debug("The virtual machine was deleted, nothing to stop", monf);
            updateReplicationInfo();
         } catch (ReplicationVmConfigFault e) {
            log.debug("The virtual machine is NOT configured for replication");
            updateReplicationInfo();
         } catch (SuspendExecution e) {
            // Rethrown untouched so the suspension reaches the job engine instead of being
            // converted by the catch-all below.
            throw e;
         } catch (Exception e) {
            log.debug("Unable to disable filter", e);
            throw exceptionConverter.convert(e, fallbackException);
         }
      }

      return null;
   }

   protected Void updateReplicationInfo() {
      log.debug("Successfully disabled filter for replication {}", replicationId);
      // Marks the filter as unconfigured so later runs of execute return early at the configured
      // check.
      sourceReplicationRepo.setFilterUnconfigured(replicationId);

      return null;
   }


   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("disableFilter", "replication", replicationId);
   }
}
