/*
 * Attaches a replication that was detached from another replicator as a destination replication on
 * this one. It then loads the replication into the HBR server, loads its archive and sets up the
 * LWD proxy route. execute stores the replication and its disks in the repo and pushes crypto keys
 * when the replication has a key. If recovery is already complete, it returns early with the
 * state; otherwise it enables hosts and hands off to attachInHbrServer. The HBR load task is
 * awaited asynchronously and then continues into attachArchive and postAttach. Failures before the
 * load roll back through destroyAndFail, and failures from the load onward roll back through
 * detachDestroyAndFail, which detaches first and then destroys.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.common.model.StopDestinationSettings;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.AttachDestinationSettings;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.exceptions.HbrTaskMonitoringException;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.DetachedReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.lwdproxy.LwdProxyRouteManager;
import com.vmware.h4.replicator.monitoring.hbr.DestinationGroupMonitor;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.services.ArchiveService;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.GroupSpec;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.RetentionPolicy;
import com.vmware.vim.binding.hbr.replica.VirtualMachineSpec;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AttachDestinationJob extends SuspendableJob<DestinationReplicationState> {
   private final static Logger log = LoggerFactory.getLogger(AttachDestinationJob.class);

   @Autowired
   protected DestinationReplicationRepo replicationRepo;

   @Autowired
   protected DestinationGroupMonitor destinationGroupMonitor;

   @Autowired
   protected HbrConnector hbrConnector;

   @Autowired
   protected HbrUtil hbrUtil;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   @Autowired
   protected LwdSettingsRepo lwdSettingsRepo;

   @Autowired
   protected LwdProxyRouteManager lwdProxyRouteManager;

   @Autowired
   protected NfcHostManagerService hostService;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected ArchiveService archiveService;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected JobToucher jobToucher;
   
   // Initialized in ctor
   protected final String replicationId;
   /**
    * The detached snapshot supplies placement, disks, archive settings, crypto key and recovery
    * info; it is read throughout the job and never replaced.
    */
   protected final DetachedReplication detachedReplication;
   protected final AttachDestinationSettings attachSettings;
   protected final LwdSettings srcLwdSettings;
   protected final VmConfigInfo vmConfigInfo;

   public AttachDestinationJob(AttachDestinationSettings attachSettings,
                               DetachedReplication detached, LwdSettings srcLwdSettings, VmConfigInfo vmConfigInfo) {
      super();
      this.attachSettings = attachSettings;
      // The repo key, the HBR group id and the workflow entity all use the id from the attach
      // settings.
      this.replicationId = attachSettings.replicationId;
      this.detachedReplication = detached;
      this.srcLwdSettings = srcLwdSettings;
      this.vmConfigInfo = vmConfigInfo;
   }

   @Override
   public DestinationReplicationState execute(JobExecution<DestinationReplicationState> jobExecution) {
      jobExecution.onProgress(0);
      try {
         // add replication to repo
         replicationRepo.add(getDestinationReplication(), detachedReplication.placement, detachedReplication.failoverPlacement,
               detachedReplication.archiveSettings, vmConfigInfo, detachedReplication.cryptoKey,
               detachedReplication.recoveryInfo, detachedReplication.shadowVmId, detachedReplication.shadowVmVmxLocation);
         // add disks to repo
         replicationRepo.addDisks(replicationId, detachedReplication.disks);
         // Progress runs 0, 20, 30 and 40 here, then 80 after the HBR load and 95 after the LWD
         // proxy setup.
         jobExecution.onProgress(20);

         // Keys are pushed for every disk in the snapshot, including disks not replicated, to
         // hosts of the placement datastore; jobToucher keeps the job alive while the push runs.
         if (detachedReplication.cryptoKey != null) {
            jobToucher.run(jobExecution, () -> hostService.pushCryptoKeys(detachedReplication.placement.vcId,
                  detachedReplication.placement.datastoreId, detachedReplication.cryptoKey,
                  new ArrayList<>(detachedReplication.disks)));
            log.debug("Pushed crypto keys to hosts for replication {} while attaching it to this replicator.",
                  replicationId);
         }

         jobExecution.onProgress(30);
         // A replication whose recovery is COMPLETE is not loaded into HBR, the archive or the LWD
         // proxy; its state comes from getRecoveredState through getDestinationReplicationState.
         if (isRecovered(detachedReplication.recoveryInfo)) {
            return getDestinationReplicationState();
         }

         // Hosts on the placement are enabled before the HBR load, which needs them to reach the
         // replica files.
         hostService.autoEnableHosts(jobExecution, detachedReplication.placement);
         jobExecution.onProgress(40);
      } catch (Exception e) {
         // Nothing has been loaded into HBR yet, so rollback skips the detach step and only
         // destroys the destination entry.
         return destroyAndFail(jobExecution, e);
      }
      // Runs outside the try because attachInHbrServer and the steps after it handle their own
      // failures with a detach first.
      return attachInHbrServer(jobExecution);
   }

   protected boolean isRecovered(RecoveryInfo recoveryInfo) {
      return recoveryInfo != null && recoveryInfo.recoveryState == RecoveryState.COMPLETE;
   }

   /**
    * Any exception from starting the load is caught here. The HBR connection is released before
    * waiting on the task. On success the job continues with attachArchive, with progress up to 80.
    * On task failure or lost monitoring it resumes into detach, destroy and fail. Lost monitoring
    * is reported as HbrTaskMonitoringException with the task MoRef value.
    */
   protected DestinationReplicationState attachInHbrServer(JobExecution<DestinationReplicationState> jobExecution) {
      ManagedObjectReference loadTask;
      try (VlsiConnection hbrConn = hbrConnector.acquire()) {
         ReplicationManager mgr = (ReplicationManager) hbrConn.createStub(ReplicationManager.class, "HbrServer");
         loadTask = mgr.loadReplicationGroup(craftGroupSpec());
      } catch (Exception e) {
         log.error("Unable to attach (load) replication in HBR server.", e);
         return detachDestroyAndFail(jobExecution, e);
      }
      return waitForHbrTaskAndResume(loadTask, jobExecution, 80,
            unused -> attachArchive(jobExecution), failure -> {
               log.error("Failed to load group in HBR for replication {}", replicationId, failure);
               jobEngine.resume(jobExecution, je -> detachDestroyAndFail(jobExecution, failure));
            }, taskMoRef -> jobEngine.resume(jobExecution, je -> detachDestroyAndFail(jobExecution,
                  new HbrTaskMonitoringException(taskMoRef.getValue()))));
   }

   /**
    * Builds a group with a single VM, identified by replicationId at the datastore uuid and
    * folder. For example, disks flagged true, false and null yield one DiskSpec, at its hbrDiskId
    * and datastorePath. Retention rules become tiers (distance, numberOfInstances) in list order,
    * and RPO and autopin come from the attach settings.
    */
   protected GroupSpec craftGroupSpec() {
      DatastoreInfo datastore = getDatastore();
      VirtualMachineSpec[] vmSpecs = new VirtualMachineSpec[] { new VirtualMachineSpec(
            // The VM is identified by the replication id and located in the datastore folder
            new IdentSpec(replicationId, new HostFilePathLocation(datastore.uuid, datastore.folder)),
            // only add replicated disks to HBR
            getReplicatedDisks().stream()
            .map(replicaDisk -> new DiskSpec(
                  new IdentSpec(replicaDisk.hbrDiskId, new HostFilePathLocation(datastore.uuid, replicaDisk.datastorePath)),
                  false, null, null, null, null)).toArray(size -> new DiskSpec[size])) };
      return new GroupSpec(replicationId, attachSettings.rpo, vmSpecs, new RetentionPolicy(
            attachSettings.retentionPolicy.rules.stream()
                  .map(rule -> new RetentionPolicy.Tier(rule.distance, rule.numberOfInstances))
                  .toArray(size -> new RetentionPolicy.Tier[size])), null, null, attachSettings.autopinInstances, null,
            null);
   }

   /**
    * A VC connection is opened only long enough to resolve the datastore uuid and folder, and it
    * is closed when the method returns.
    */
   protected DatastoreInfo getDatastore() {
      ReplicationPlacement placement = getReplicationPlacement();
      try (VcConnection vcConn = vcConnector.acquire(placement.vcId)) {
         return new DatastoreInfo(vcConn, placement.datastoreId, placement.datastoreFolder);
      }
   }

   protected ReplicationPlacement getReplicationPlacement() {
      return this.detachedReplication.placement;
   }

   // Some disks are opted out of replications by configuration and therefore are not added to HBR group
   // We need to filter them out during HBR loadGroup call and later.
   protected Collection<ReplicaDiskInfo> getReplicatedDisks() {
      // A null isReplicated counts as not replicated; for flags true, false and null, only the
      // first disk is kept.
      return detachedReplication.disks.stream().filter(d -> (d.isReplicated != null) && d.isReplicated)
            .collect(Collectors.toList());
   }

   /**
    * Runs only after the HBR load task succeeds. A failure here goes through detach, because the
    * group is already loaded in HBR.
    */
   protected DestinationReplicationState attachArchive(JobExecution<DestinationReplicationState> jobExecution) {
      try {
         archiveService.loadArchive(jobExecution, getArchiveSettings(), replicationId);
      } catch (Exception e) {
         log.error("Failed to load archive group for replication {}", replicationId, e);
         return detachDestroyAndFail(jobExecution, e);
      }
      return postAttach(jobExecution);
   }

   protected ArchiveSettings getArchiveSettings() {
      return detachedReplication.archiveSettings;
   }

   protected DestinationReplicationState postAttach(JobExecution<DestinationReplicationState> jobExecution) {
      try {
         // LWD proxy setup is the last attach step; once it succeeds, the state is polled and
         // returned as the job result.
         setupLwdProxy();
         jobExecution.onProgress(95);
         return getDestinationReplicationState();
      } catch (Exception e) {
         log.error("Failed to setup LWD proxy for replication {}", replicationId, e);
         return detachDestroyAndFail(jobExecution, e);
      }
   }

   protected void setupLwdProxy() {
      // The source replicator's LWD settings are stored under its replicator id before the route
      // is created. Compression and encryption come from the data connection type.
      lwdSettingsRepo.put(srcLwdSettings.replicatorId, srcLwdSettings);
      lwdProxyRouteManager.setupDestinationLwdproxy(srcLwdSettings, attachSettings.replicationId,
            attachSettings.dataConnectionType.isCompressed(), attachSettings.dataConnectionType.isEncrypted(), false,
            false);
   }

   protected DestinationReplication getDestinationReplication() {
      // The manager id and principal are taken from the current security context, and the source
      // replicator id from srcLwdSettings.
      return new DestinationReplication(detachedReplication.id, securityHolder.getManagerId(),
            securityHolder.getPrincipal(), srcLwdSettings.replicatorId, attachSettings.dataConnectionType);
   }

   protected DestinationReplicationState getDestinationReplicationState() {
      // Reads the stored record rather than the snapshot. A completed recovery returns the
      // recovered state without querying HBR; otherwise, the destination state is polled.
      DestinationReplicationInfo replicationInfo = replicationRepo.getDestinationReplicationInfo(replicationId);
      if (isRecovered(replicationInfo.recoveryInfo)) {
         return destinationGroupMonitor.getRecoveredState(replicationInfo);
      } else {
         return destinationGroupMonitor.pollDestinationState(replicationInfo);
      }
   }

   protected DestinationReplicationState detachDestroyAndFail(JobExecution<DestinationReplicationState> jobExecution, Exception e) {
      log.info("Attempting detach of replication {} ...", replicationId);
      // The detach child job spans the current progress up to 95. If detach fails, the job fails
      // with the original exception e and destroy is skipped; if it succeeds, the job moves on to
      // destroy.
      return childJob(jobFactory.mkDetachDestinationJob(replicationId), jobExecution, jobExecution.getProgress(), 95, ee -> {
         log.warn("Detach of replication {} has failed.", replicationId, ee);
         jobExecution.onFail(e);
      }, unused -> destroyAndFail(jobExecution, e));
   }

   protected DestinationReplicationState destroyAndFail(JobExecution<DestinationReplicationState> jobExecution, Exception e) {
      log.info("Attempting destroy destination of replication {} ...", replicationId);
      // Destroy uses REMOVE_NONE, so replica disks stay in place, and spans progress up to 99. Its
      // own failure is logged, and the job fails with the original exception e.
      return childJob(
            jobFactory.mkDestroyDestinationJob(replicationId,
                  new StopDestinationSettings(DiskCleanup.REMOVE_NONE, true)), jobExecution, jobExecution.getProgress(),
            99, ee -> {
               log.warn("Destroy destination for replication {} has failed.", replicationId, ee);
               jobExecution.onFail(e);
            }, unused -> fail(e));
   }

   protected DestinationReplicationState fail(Exception e) {
      log.error("Attach of replication {} has failed.", replicationId, e);
      // Always throws the converted exception, so the declared return value is never produced.
      throw exceptionConverter.convert(e);
   }

   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("attachDestination", "replication", attachSettings.replicationId);
   }
}
