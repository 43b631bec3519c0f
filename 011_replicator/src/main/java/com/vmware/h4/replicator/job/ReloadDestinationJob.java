/*
 * Reattaches a destination replication whose reload is pending, reusing the base reattach flow
 * with fixed settings. execute takes a JobLock keyed by the replication id and runs onLock while
 * holding it; onCompleted releases the lock. onLock checks the reload flag again in the
 * repository, enables hosts for the placement, then attaches in the HBR server. postAttach clears
 * the flag so the replication is not picked up again. Progress moves through 5, 10 and 95.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.replicator.api.AttachDestinationSettings;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.config.ThreadConfig;
import com.vmware.h4.replicator.replication.ReattachDestinationJob;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Job which reattaches a destination replication that is flagged for reload.
 */
public class ReloadDestinationJob extends ReattachDestinationJob implements JobListener<DestinationReplicationState> {

   private static final Logger log = LoggerFactory.getLogger(ReloadDestinationJob.class);

   /**
    * RPO applied to every reload attach, since only the replication id comes from the caller.
    */
   private static final int DEFAULT_RPO = 5;
   /**
    * A single shared policy built from an empty list.
    */
   private static final RetentionPolicy DEFAULT_POLICY = new RetentionPolicy(Collections.emptyList());

   @Autowired
   protected JobEngine jobEngine;

   @Autowired
   protected LockManager lockManager;

   /**
    * Default timeout for this lock.
    */
   @Value("${default.lock.timeout:120000}")
   protected long defaultLockTimeout;

   /**
    * The main lock for this reload process
    */
   protected JobLock reloadJobLock;

   /**
    * Besides the id, the settings fix an RPO of 5, the empty policy, false for the boolean flag,
    * and an encrypted, compressed connection type.
    */
   public ReloadDestinationJob(final String replicationId) {
      super(new AttachDestinationSettings(replicationId, DEFAULT_RPO, DEFAULT_POLICY, false,
            LwdConnectionType.ENCRYPTED_COMPRESSED));
   }

   @Override
   public DestinationReplicationState execute(final JobExecution<DestinationReplicationState> jobExecution) {
      // A new lock object is made for each execution and kept in the field so onCompleted can
      // release it.
      reloadJobLock = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
      // The task id string is passed as the lock owner and defaultLockTimeout (120000 by default)
      // as the timeout; onLock is the callback run under the lock.
      return reloadJobLock.lock(replicationId, defaultLockTimeout, jobExecution.task.id.toString(), jobExecution,
            this::onLock);
   }

   protected DestinationReplicationState onLock(final JobExecution<DestinationReplicationState> jobExecution) {
      // see if there are any replications that have reload pending
      // (even if this job is triggered, if another has updated the flag we skip the replication)
      final Optional<DestinationReplicationInfo> replicationInfo = replicationRepo.getReplicationInfoForReload(replicationId);
      // Empty when no reload is pending, for example because another job already cleared the flag.
      // The current state is then returned without attaching.
      if (replicationInfo.isEmpty()) {
         log.debug("Replication {} does not need reload.", replicationId);
         return getDestinationReplicationState();
      }

      jobExecution.onProgress(5);

      enableHosts(jobExecution, replicationInfo.get());

      // Hosts have been enabled for the placement by this point, and the attach step of the base
      // reattach flow is handed the same execution.
      return attachInHbrServer(jobExecution);
   }

   protected void enableHosts(final JobExecution<DestinationReplicationState> jobExecution,
         final DestinationReplicationInfo replicationInfo) {
      // The hosts are chosen from the manager id and the placement of the info fetched in onLock.
      hostService.autoEnableHosts(jobExecution, replicationInfo.managerId, replicationInfo.replicationPlacement);

      jobExecution.onProgress(10);

   }

   /**
    * Return the datastore of the replication placement
    *
    * @return datastore info
    */
   @Override
   protected DatastoreInfo getDatastore() {
      // Reads the replication info from the repository again rather than reusing onLock's copy,
      // then opens a monitoring connection for its manager and vCenter.
      final DestinationReplicationInfo replicationInfo = replicationRepo.getDestinationReplicationInfo(replicationId);
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(replicationInfo.managerId,
            replicationInfo.replicationPlacement.vcId)) {

         return new DatastoreInfo(vcConn, replicationInfo.replicationPlacement.datastoreId,
               replicationInfo.replicationPlacement.datastoreFolder);
      }
   }

   @Override
   protected DestinationReplicationState postAttach(final JobExecution<DestinationReplicationState> jobExecution) {
      // clear the requires_reload flag so this is not picked up again
      replicationRepo.updateRequireReloadFlag(replicationId, false);

      // Reported after the flag is cleared, so 95 means the attach and the flag update are both
      // done.
      jobExecution.onProgress(95);

      return getDestinationReplicationState();
   }

   @Override
   public void onCompleted(final Task<DestinationReplicationState> completedTask) {
      // Null when execute never created a lock, in which case there is nothing to release.
      if (reloadJobLock != null) {
         reloadJobLock.releaseLock();
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("reloadDestination", "replication", replicationId);
   }
}
