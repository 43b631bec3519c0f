/*
 * Reverses a completed VM replication so that the recovered VM becomes the new source and the
 * original source VM becomes the seed at the original site. execute loads the old VM and vApp
 * replications, validates them, fetches the manager's replication record, and bundles everything
 * into an OldReplicationInfo snapshot. Control then chains through asynchronous peer steps.
 * powerOffSourceVm undeploys the original VM, and startReversedReplication starts the reverse
 * replication with settings built by reverseSettings. stopOldReplication then forks a job that
 * stops the old replication and yields the new replication's info. A failed undeploy only raises a
 * warning, while a failed start fails the whole execution.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToPowerOffVcloudVmException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.api.model.VirtualMachineDetails;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationDestination;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.replication.RemoteVmReplicationProvider;
import com.vmware.h4.cloud.service.SlaProfileService;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.exceptions.common.VmReplicationNotRecoveredException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.ReverseSeedVmNotFound;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VmReverseJob
      extends C4BaseVmReplicationJob
      implements Job<SingleVmReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(VmReverseJob.class);

   /**
    * Used only by reverseSettings, to read the old SLA profile's display name so an equivalent
    * profile can be found on the original site.
    */
   @Autowired
   protected SlaProfileService slaProfileService;

   /**
    * The id of the replication being reversed; it also names the stop job and the workflow.
    */
   protected final String oldReplicationId;

   public VmReverseJob(String oldReplicationId) {
      super(oldReplicationId);
      this.oldReplicationId = oldReplicationId;
   }

   @Override
   public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
      log.info("Reversing replication {}", oldReplicationId);
      jobExecution.onProgress(0);

      VmReplication oldVmReplication = vmReplication(oldReplicationId);
      VappReplication oldVappReplication = getVappReplicationInfo(oldVmReplication);

      // Both checks run before any manager or peer call, so an unrecovered replication fails
      // without contacting remote sites. The licence check is made against the old source site,
      // which becomes the new destination.
      validateReversible(oldVmReplication);
      validatedNewDestinationIsLicensed(oldVmReplication.sourceInfo.site);

      jobExecution.onProgress(5);

      ReplicationInfo managerReplication = null;
      // The manager record supplies the description, RPO, quiescing, retention and disk settings
      // that reverseSettings copies into the new replication.
      try (ManagerClient client = managerConnector.acquire()) {
         managerReplication = client.getReplication(oldVmReplication.managerReplicationId);
      }

      jobExecution.onProgress(10);

      log.info(
            "Reverse details: old source vapp = {}; old source vm = {}; recovered vapp = {}; recovered vm = {}",
            oldVappReplication.source.vappId,
            oldVmReplication.vmId,
            oldVappReplication.destination.recoveredVappId,
            oldVmReplication.recoveredVmId);

      // The old source vApp id is kept separately because the original VM is undeployed from that
      // vApp.
      OldReplicationInfo oldReplication =
            new OldReplicationInfo(
                  oldVappReplication.source.vappId,
                  oldVappReplication,
                  oldVmReplication,
                  managerReplication);

      return
            powerOffSourceVm(jobExecution, oldReplication);
   }

   protected void validateReversible(VmReplication oldVmReplication) {
      log.debug("Validating the replication can be reversed");

      // Only a completed recovery with a recovered VM can be reversed
      if (StringUtils.isBlank(oldVmReplication.recoveredVmId) ||
          oldVmReplication.recoveryState != RecoveryState.COMPLETE) {
         throw new VmReplicationNotRecoveredException(oldVmReplication.id);
      }
   }

   protected SingleVmReplicationInfo powerOffSourceVm(
         JobExecution<SingleVmReplicationInfo> jobExecution,
         OldReplicationInfo oldReplication) {

      log.debug("Undeploying original source VM {}, which will be used as seed", oldReplication.vmReplication.vmId);
      // The exception is built once so that a synchronous failure to undeploy and a failed
      // undeploy task report the same warning.
      FailedToPowerOffVcloudVmException error =
            new FailedToPowerOffVcloudVmException(
                  oldReplication.vmReplication.vmName,
                  oldReplication.vmReplication.sourceInfo.site,
                  oldReplication.vmReplication.vmId);

      C4ApiTask<Void> undeployTask = null;
      try (PeerClient peer = peerConnector.acquire(oldReplication.vmReplication.sourceInfo.site)) {
         undeployTask = peer.peer.undeployVm(oldReplication.srcVappId, oldReplication.vmReplication.vmId, true);
      }
      catch (Exception e) {
         log.warn(
               "Failed to undeploy original source VM {}. Will attempt to reverse anyway",
               oldReplication.vmReplication.vmId,
               e);

         jobExecution.onWarning(error, e);
         return
               startReversedReplication(jobExecution, oldReplication);
      }

      // Both outcomes reach startReversedReplication. On success the next step follows directly.
      // On failure a warning is recorded and the chain continues through jobEngine.resume, because
      // the error handler does not itself return the next step's result.
      return
            peerStep(
                  jobExecution,
                  oldReplication.vmReplication.sourceInfo.site,
                  undeployTask,
                  35,
                  unused ->
                        startReversedReplication(jobExecution, oldReplication),
                  taskErr -> {
                     jobExecution.onWarning(error, taskErr);
                     jobEngine.resume(jobExecution, unused -> startReversedReplication(jobExecution, oldReplication));
                  });
   }

   protected SingleVmReplicationInfo startReversedReplication(
         JobExecution<SingleVmReplicationInfo> jobExecution,
         OldReplicationInfo oldReplication) {
      log.debug("Starting the new (reverse) VM replication");

      // An exception from reverseSettings, such as a failed VM-details lookup, propagates out of
      // this method instead of going through failExecution.
      CloudReplicationSettings reverseSettings = reverseSettings(oldReplication);
      // The start request goes to the original source site. The flag is the negation of
      // isReversed: reversing an ordinary replication passes true, and reversing an already
      // reversed one passes false.
      C4ApiTask<SingleVmReplicationInfo> startTask =
            new RemoteVmReplicationProvider(peerConnector, oldReplication.vmReplication.sourceInfo.site)
                  .start(
                        reverseSettings,
                        oldReplication.vmReplication.isReversed ? false : true,
                        Optional.empty()
                  );

      // On success the new replication's info is handed to stopOldReplication. On failure,
      // failExecution fails the job and the old replication is left untouched.
      return
            peerStep(
                  jobExecution,
                  oldReplication.vmReplication.sourceInfo.site,
                  startTask,
                  80,
                  result ->
                        stopOldReplication(jobExecution, result),
                  e ->
                        failExecution(jobExecution, e, oldReplication));
   }

   /**
    * Swaps the endpoints. The source is the recovered VM at the old destination site. The
    * destination is the old source site, in the vDC of the original VM, with the original VM id
    * given as the seed. Manager settings are copied unchanged. The SLA profile id is null unless a
    * same-named profile is assigned to the old source org.
    */
   protected CloudReplicationSettings reverseSettings(
         OldReplicationInfo oldReplication) {
      String slaProfileId = null;

      if (oldReplication.vmReplication.slaProfile != null) {
         String oldSlaProfileId = oldReplication.vmReplication.slaProfile.id;
         // The looked-up profile's displayName is read directly, so this step relies on getProfile
         // returning a profile for the stored id.
         SlaProfile oldSlaProfile = slaProfileService.getProfile(oldSlaProfileId);
         log.debug("Reversing replication with old SLA profile '{}/{}'", oldSlaProfileId, oldSlaProfile.displayName);

         try (PeerClient peer = peerConnector.acquire(oldReplication.vmReplication.sourceInfo.site)) {
            List<SlaProfile> reverseProfiles = peer.peer.listAssignedSlaProfiles(oldReplication.vmReplication.sourceInfo.org);
            // Profiles are matched by display name rather than id. If several assigned profiles
            // share the name, the first in list order wins; if none match, slaProfileId stays
            // null.
            SlaProfile reverseSlaProfile =
                  reverseProfiles.stream()
                        .filter(p -> p.displayName.equals(oldSlaProfile.displayName))
                        .findFirst().orElse(null);


            if (reverseSlaProfile != null) {
               slaProfileId = reverseSlaProfile.id;
               log.debug(
                     "Found reverse SLA profile '{}/{}' for SLA profile '{}/{}'",
                     slaProfileId,
                     reverseSlaProfile.displayName,
                     oldSlaProfileId,
                     oldSlaProfile.displayName);
            }
            else {
               log.debug("Couldn't find reverse SLA profile for SLA profile '{}/{}'", oldSlaProfileId, oldSlaProfile.displayName);
            }
         }
         catch (Exception e) {
            log.warn(
                  "Couldn't find reverse SLA profile for SLA profile '{}/{}'",
                  oldSlaProfileId,
                  oldSlaProfile.displayName,
                  e);
         }

      }

      UUID destinationVdcId;
      // Unlike the SLA lookup, a failure here is logged and rethrown, because the reverse cannot
      // proceed without a destination vDC.
      try (PeerClient client = peerConnector.acquire(oldReplication.vmReplication.sourceInfo.site)) {
         // The original source VM's vDC becomes the destination vDC of the reverse replication
         VirtualMachineDetails virtualMachineDetails = client.peer.vmDetails(
               Optional.empty(),
               UUID.fromString(oldReplication.vmReplication.vmId));
         // A vmId or vdcId that is not a well-formed UUID makes UUID.fromString throw
         // IllegalArgumentException, which is logged and rethrown like any other failure.
         destinationVdcId = UUID.fromString(virtualMachineDetails.vdcId);
      } catch (Exception e) {
         log.error("Couldn't fetch the vm details", e);
         throw e;
      }

      // The migration flag comes from the old vApp replication, while every other setting comes
      // from the manager record fetched in execute.
      return new CloudReplicationSettings(
            new ReplicationSource.VcloudSourceVm(
                  oldReplication.vappReplication.destination.site,
                  oldReplication.vmReplication.recoveredVmId,
                  null),
            new ReplicationDestination.VcloudVmDestination(
                  oldReplication.vappReplication.source.site,
                  destinationVdcId,
                  null,
                  null,
                  null,
                  oldReplication.vmReplication.vmId),
            oldReplication.managerReplication.settings.description,
            oldReplication.managerReplication.settings.rpo,
            oldReplication.managerReplication.settings.dataConnectionType,
            oldReplication.managerReplication.settings.quiesced,
            oldReplication.managerReplication.settings.retentionPolicy,
            oldReplication.managerReplication.settings.targetDiskType,
            0L,
            oldReplication.vappReplication.isMigration,
            slaProfileId,
            null);
   }

   /**
    * The new replication is already running at this point. Only after the forked stop job
    * completes is newReplication returned as the job's result, and the stop job's Void result is
    * discarded.
    */
   protected SingleVmReplicationInfo stopOldReplication(
         JobExecution<SingleVmReplicationInfo> jobExecution,
         SingleVmReplicationInfo newReplication) {
      log.debug("Stopping old VmReplication");
      Job<Void> stopJob = mkStopJob();

      return
            fork(
                  jobExecution,
                  80.,
                  100.,
                  stopJob,
                  unused -> newReplication);
   }

   /**
    * Kept as a separate method so the stop job can be built differently; it always targets the
    * replication being reversed.
    */
   protected Job<Void> mkStopJob() {
      return jobFactory.mkStopVmReplicationJob(oldReplicationId, false);
   }

   protected void failExecution(
         JobExecution<SingleVmReplicationInfo> jobExecution,
         Exception e,
         OldReplicationInfo oldReplication) {
      // A missing VM here is the original VM that was meant to serve as the seed, so the error is
      // re-expressed as ReverseSeedVmNotFound with that VM's id. Any other exception fails the job
      // as is.
      if (e instanceof VirtualMachineNotFoundException) {
         jobExecution.onFail(new ReverseSeedVmNotFound(oldReplication.vmReplication.vmId));
      }
      else {
         jobExecution.onFail(e);
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // The workflow is keyed by the old replication id, since the new replication's id does not
      // exist when the job begins.
      return new WorkflowInfo("reverse", "vmReplication", oldReplicationId);
   }

   /**
    * Immutable snapshot built once in execute and passed through every step, so each step works
    * from the same data even across resumptions.
    */
   protected static class OldReplicationInfo {
      public final String srcVappId;
      public final VappReplication vappReplication;
      public final VmReplication vmReplication;
      public final ReplicationInfo managerReplication;

      public OldReplicationInfo(
            String srcVappId,
            VappReplication oldVappReplication,
            VmReplication oldVmReplication,
            ReplicationInfo managerReplication) {
         this.srcVappId = srcVappId;
         this.vappReplication = oldVappReplication;
         this.vmReplication = oldVmReplication;
         this.managerReplication = managerReplication;
      }

      @Override
      public String toString() {
         return "OldReplicationInfo{" +
                "srcVappId='" + srcVappId + '\'' +
                ", vappReplication=" + vappReplication +
                ", vmReplication=" + vmReplication +
                ", managerReplication=" + managerReplication +
                '}';
      }
   }
}
