/*
 * Attaches a source replication. It reads the host thumbprint for the VM, saves the source
 * replication record with it and marks the filter as configured. It then runs ReconfigureSourceJob
 * as a child job with the destination LWD settings and returns that child's state. Progress
 * reaches 35 before the child job, which covers 40 to 100.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSourceReplicatorSettings;
import com.vmware.h4.replicator.api.SourceSettings;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.replication.util.HostEncryptionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AttachSourceJob extends AbstractSourceReplicationJob<SourceReplicationState> {
   private static final Logger log = LoggerFactory.getLogger(AttachSourceJob.class);

   // initialized via ctor
   protected final SourceSettings attachSettings;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected HostEncryptionService hostEncryptionService;

   public AttachSourceJob(SourceSettings attachSettings) {
      // The base job keys everything by replicationId, which is set here from the group id.
      super(attachSettings.groupId);
      this.attachSettings = attachSettings;
   }

   @Override
   public SourceReplicationState execute(JobExecution<SourceReplicationState> jobExecution) {
      log.debug("Attaching source replication {}", replicationId);
      jobExecution.onProgress(0);
      // The thumbprint is computed first because saveSourceReplication stores it with the record.
      String sourceHostThumbprint = hostEncryptionService.getEncryptedVmHostSha512NoAlgo(attachSettings.vmId, attachSettings.vcId);

      saveSourceReplication(attachSettings, sourceHostThumbprint);
 
      // Mark the filter as configured
      sourceReplicationRepo.setFilterConfigured(replicationId);
      jobExecution.onProgress(35);

      log.debug("Triggering reconfigureSource as child job");
      // Only the destination LWD settings are supplied to the reconfigure job; the other arguments
      // are -1 and null.
      ReconfigureSourceJob reconfigureJob = jobFactory.mkReconfigureSourceJob(replicationId,
            new ReconfigureSourceReplicatorSettings(-1, null, null, attachSettings.destinationLwdSettings));
      // The child's SourceReplicationState is passed through unchanged as this job's result.
      return childJob(reconfigureJob, jobExecution, 40, 100, sourceReplicationState -> sourceReplicationState);
   }

   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("attachSource", "replication", attachSettings.groupId);
   }

}
