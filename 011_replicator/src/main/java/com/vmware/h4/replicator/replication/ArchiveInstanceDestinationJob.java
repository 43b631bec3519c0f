/*
 * Archives one instance of a destination replication through the HBR server as a suspendable job.
 * It first requires archive settings with a datastore placement. It then finds the replication
 * group, starts the archive task and hands the task to waitForHbrTaskAndResume with a success
 * mapper and two failure handlers. On success, the archived instance is read from the archive
 * group and converted into the job result. Faults raised before the task is handed off are logged,
 * converted and rethrown.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.exceptions.ArchiveNotConfigured;
import com.vmware.h4.replicator.api.exceptions.HbrTaskMonitoringException;
import com.vmware.h4.replicator.api.exceptions.InvalidInstance;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.repo.ReplicationInstanceService;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.vim.binding.hbr.replica.GroupInstanceDataEx;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vlsi.client.VlsiConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Asynchronous job to archive destination replication instance at
 * given instance id.
 */
public class ArchiveInstanceDestinationJob extends SuspendableJob<ReplicationInstanceDetails> {
   private final static Logger log = LoggerFactory.getLogger(ArchiveInstanceDestinationJob.class);

   protected final String replicationId;
   protected final String instanceId;

   @Autowired
   protected HbrConnector hbrConnector;
   @Autowired
   protected HbrUtil hbrUtil;
   @Autowired
   protected ExceptionConversionService exceptionConverter;
   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;
   @Autowired
   protected ReplicationInstanceService replicationInstanceService;

   public ArchiveInstanceDestinationJob(String replicationId, String instanceId) {
      this.replicationId = replicationId;
      this.instanceId = instanceId;
   }

   @Override
   public ReplicationInstanceDetails execute(JobExecution<ReplicationInstanceDetails> jobExecution) {
      // Progress is reported as 0 before any HBR work starts.
      jobExecution.onProgress(0);
      log.info("Archiving instance {} of replication {}", instanceId, replicationId);
      // The HBR connection is released when this try block exits.
      try (VlsiConnection hbrConn = hbrConnector.acquire()) {
         DestinationReplicationInfo replicationInfo = destinationReplicationRepo.getDestinationReplicationInfo(replicationId);
         ArchiveSettings settings = replicationInfo.archiveSettings;
         // Fails with ArchiveNotConfigured before touching the group when any link is null; for
         // example, settings present with a null placement.
         if (settings == null || settings.archivePlacement == null || settings.archivePlacement.datastoreId == null){
            throw new ArchiveNotConfigured();
         }
         ReplicationGroup hbrGroup = hbrUtil.group(hbrConn, replicationId);

         // Starts the archive on the HBR side and gets back a task reference instead of a finished
         // result.
         ManagedObjectReference task = hbrGroup.archiveInstance(instanceId);
         // A task failure goes to the second handler, and a failure to monitor the task ends the
         // job with HbrTaskMonitoringException carrying the task reference value.
         return waitForHbrTaskAndResume(task, jobExecution,
               100,
                  instanceId -> {
                     // This lambda's parameter hides the instanceId field; it is cast to String to
                     // fetch that instance's data from the archive group.
                     log.info("Successfully archived instance {} of replication {}", instanceId, replicationId);
                     GroupInstanceDataEx instanceData = hbrUtil.archiveGroup(hbrConn, replicationId).getInstanceDataEx((String) instanceId);
                     return replicationInstanceService.toArchivedInstance(replicationId, instanceData);
                  },
                  failure -> {
                     // Only an InvalidArgument naming the property "instanceId" becomes
                     // InvalidInstance for this job's instance id; every other failure goes
                     // through the exception converter.
                     if (failure instanceof InvalidArgument &&
                        "instanceId".equals(((InvalidArgument) failure).getInvalidProperty())) {
                        jobExecution.onFail(new InvalidInstance(instanceId));
                     } else {
                        jobExecution.onFail(exceptionConverter.convert(failure));
                     }
                  }, taskRef -> jobExecution.onFail(new HbrTaskMonitoringException(taskRef.getValue()))
         );
      } catch (HbrFault|InvalidArgument e) {
         // This catches HbrFault or InvalidArgument thrown synchronously while the task is being
         // set up or started, not failures of the task itself.
         log.error("Unable to archive instance in HBR server.", e);
         throw exceptionConverter.convert(e);
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // Labels the job with the strings archiveInstance and replication plus the replication id.
      return new WorkflowInfo("archiveInstance", "replication", replicationId);
   }
}
