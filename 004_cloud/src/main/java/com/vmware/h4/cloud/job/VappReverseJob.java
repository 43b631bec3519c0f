/*
 * Reverses a vApp replication in three stages chained through job engine callbacks: undeploy the
 * source vApp, fork one reverse job per child VM replication, then rewrite the reversed
 * replication's vApp network mappings so they point back at the networks the original replication
 * used. The undeploy stage is skipped when the replication comes from vCenter. A failure to
 * undeploy, or to replace network settings, is recorded as a warning and the chain carries on. An
 * empty child list makes the job fail. The result is the reversed vApp replication, read from the
 * destination site of a reversed VM.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToPowerOffVappException;
import com.vmware.h4.cloud.api.exceptions.FailedToReverseVappNetworkSettings;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.replication.VappReplicationService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Undeploys the source vApp, reverses the child VM replications and then the vApp network settings</p>
 */
public class VappReverseJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(VappReverseJob.class);
   /**
    * Passed on only to the vCenter-side child reverse jobs; cloud-to-cloud VM reverse jobs are
    * built without it.
    */
   private final Optional<String> onPremAuth;

   @Autowired
   protected VappReplicationService replicationService;

   @Autowired
   protected C4ProviderFactory<VappReplicationService> vappProviderFactory;

   public VappReverseJob(String replicationId, Optional<String> onPremAuth) {
      super(replicationId);
      this.onPremAuth = onPremAuth;
   }

   @Override
   public VappReplicationInfo execute(JobExecution<VappReplicationInfo> context) {
      log.debug("Undeploying source vApp");

      // Progress runs 0 here, 10 when the undeploy task ends, 20 to 95 across the child jobs and
      // 99 for the network settings step.
      context.onProgress(0);

      if (vappReplicationRepo.isFromVcenterReplication(replicationId)) {
         // no source vapp to undeploy
         return reverseVms(context);
      }

      VappReplicationInfo vappRepl = replicationService.replication(replicationId);

      // After reversal the current source site becomes the new destination, so that site is
      // checked here, before anything on it is undeployed.
      validatedNewDestinationIsLicensed(vappRepl.source.site);

      // a failed power off is turned into a warning
      FailedToPowerOffVappException powerOffVAppError = new FailedToPowerOffVappException(vappRepl.source.vappId, vappRepl.source.site);
      final C4ApiTask<Void> undeployVappTask;
      // The peer client is closed by try-with-resources once the undeploy task has been started;
      // the task itself is then followed by peerStep below.
      try (PeerClient peer = peerConnector.acquire(vappRepl.source.site)) {
         undeployVappTask = peer.peer.undeployVapp(vappRepl.source.vappId, true);
      }
      catch (Exception e) {
         // Failing to even start the undeploy does not stop the reversal; the VM reversal still
         // runs.
         log.warn("Failed to undeploy original source vApp {}.", vappRepl.source.vappId, e);
         context.onWarning(powerOffVAppError, e);
         return reverseVms(context);
      }

      // Waits for the undeploy task on the source site and reports progress 10. On success it
      // moves to reverseVms. On failure it records the warning and resumes the job with the same
      // next step, so both outcomes reach reverseVms.
      return peerStep(context, vappRepl.source.site, undeployVappTask, 10, res -> reverseVms(context), e -> {
         context.onWarning(powerOffVAppError, e);
         jobEngine.resume(context, (r) -> reverseVms(context));
      });
   }

   /**
    * <p>Reverses the child VM replications and fails if vApp has no children</p>
    */
   protected VappReplicationInfo reverseVms(JobExecution<VappReplicationInfo> context) {
      log.debug("Reversing vApp replication: {}", replicationId);
      // Only VM replications visible to the current owner are returned, unless the caller is an
      // admin.
      List<VmReplication> replications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());

      // preserve original settings so we can correctly map the reversed networks
      VAppReplicationNetworkSettings originalSettings = vappReplicationRepo.getNetworkSettings(replicationId);

      // the child reverse job depends on whether the vCenter side is the source, the destination or neither
      Function<VmReplication, Job<SingleVmReplicationInfo>> toJobFn;
      // Exactly one of three child job kinds is used for all children: vCenter source, vCenter
      // destination, or a plain cloud VM reverse job.
      if (vappReplicationRepo.isFromVcenterReplication(replicationId)) {
         toJobFn = (vmRepl) -> jobFactory.mkVcSourceReverseJob(vmRepl.id, this.onPremAuth);
      } else if (vappReplicationRepo.isToVcenterReplication(replicationId)) {
         toJobFn = (vmRepl) -> jobFactory.mkVcDestinationReverseJob(vmRepl.id, this.onPremAuth);
      } else {
         toJobFn = (vmRepl) -> jobFactory.mkVmReverseJob(vmRepl.id);
      }

      List<Job<SingleVmReplicationInfo>> childJobs = replications.stream()
            .map(toJobFn)
            .collect(Collectors.toList());
      // A vApp replication with no visible children is reported as not found, and no network
      // settings are touched.
      if (childJobs.isEmpty()) {
         log.warn("vApp doesn't exist or has no children: {}", replicationId);
         throw new VAppReplicationNotFoundException(replicationId);
      }

      // The children run with progress spread over 20 to 95. Their results, together with the
      // settings captured before the fork, are passed on to the network step.
      return fork(context, 20, 95, childJobs, (vmJobs) -> reverseNetworkSettings(context, vmJobs, originalSettings));
   }

   /**
    * Finds the new, reversed vApp replication through the first reversed VM result. It computes
    * mappings that point back at the original networks and replaces the settings only if they
    * differ from what the reversed replication already has.
    */
   protected VappReplicationInfo reverseNetworkSettings(JobExecution<VappReplicationInfo> jobExecution,
         List<SingleVmReplicationInfo> results,
         VAppReplicationNetworkSettings originalSettings) {
      // reversed network settings must be based on the newly created replication
      SingleVmReplicationInfo anyVm = results.iterator().next();
      // The reversed VM's destination site is where its vApp replication record is queried.
      String site = anyVm.destination.site;
      String vappReplId = anyVm.vappReplicationId;
      VappReplicationInfo reversedVappInfo = vappProviderFactory.provider(site).replication(vappReplId);

      // The current reversed settings are read from the reversed vApp's destination site, which is
      // also where any replacement is sent.
      VAppReplicationNetworkSettings reversedSettings = vappProviderFactory.provider(reversedVappInfo.destination.site)
            .getNetworkSettings(reversedVappInfo.id);

      VAppReplicationNetworkSettings resolvedSettings = resolveNetworkSettings(originalSettings, reversedSettings);
      // When resolution changes nothing, no replace call is made and the job completes at once.
      if (!resolvedSettings.equals(reversedSettings)) {
         final C4ApiTask<VAppReplicationNetworkSettings> replaceNetworkSettingsTask;
         try {
            // An exception while starting the replace task is turned into a warning, and the job
            // still completes with the VM results.
            replaceNetworkSettingsTask = vappProviderFactory.provider(reversedVappInfo.destination.site)
                  .replaceNetworkSettings(reversedVappInfo.id, resolvedSettings);
         } catch (Exception e) {
            jobExecution.onWarning(new FailedToReverseVappNetworkSettings(reversedVappInfo.id), e);
            return complete(results);
         }

         // Waits for the replace task and reports progress 99. On failure it warns and resumes
         // with the same completion, so the job's result does not depend on the network step
         // succeeding.
         return peerStep(jobExecution, reversedVappInfo.destination.site, replaceNetworkSettingsTask, 99, r -> {
            log.info("Reversed failover network settings {} for replication {}",
                  resolvedSettings.failoverSettings.vAppNetworkSettings, reversedVappInfo.id);
            log.info("Reversed failover test network settings {} for replication {}",
                  resolvedSettings.failoverTestSettings.vAppNetworkSettings, reversedVappInfo.id);
            return complete(results);
         }, e -> {
            jobExecution.onWarning(new FailedToReverseVappNetworkSettings(reversedVappInfo.id), e);
            log.warn("Failed to reverse network mappings for replication {}", reversedVappInfo.id, e);

            jobEngine.resume(jobExecution, (r) -> complete(results));
         });
      }
      return complete(results);
   }

   /**
    * Applies the same mapping resolution to the failover and the failover test settings. The
    * per-VM network settings of the reversed replication are carried over unchanged.
    */
   protected static VAppReplicationNetworkSettings resolveNetworkSettings(VAppReplicationNetworkSettings originalSettings,
         VAppReplicationNetworkSettings reversedSettings) {
      VAppNetworkSettings resolvedFailover = reverseNetworkMappings(
            originalSettings.failoverSettings.vAppNetworkSettings,
            reversedSettings.failoverSettings.vAppNetworkSettings);
      VAppReplicationNetworkSettings.FailoverNetworkSettings reverseFailoverSettings =
            new VAppReplicationNetworkSettings.FailoverNetworkSettings(resolvedFailover,
                  reversedSettings.failoverSettings.vmNetworkSettings);
      VAppNetworkSettings resolvedFailoverTest = reverseNetworkMappings(
            originalSettings.failoverTestSettings.vAppNetworkSettings,
            reversedSettings.failoverTestSettings.vAppNetworkSettings);
      VAppReplicationNetworkSettings.FailoverNetworkSettings reverseFailoverTestSettings =
            new VAppReplicationNetworkSettings.FailoverNetworkSettings(resolvedFailoverTest,
                  reversedSettings.failoverTestSettings.vmNetworkSettings);

      return new VAppReplicationNetworkSettings(reverseFailoverSettings, reverseFailoverTestSettings);
   }

   /**
    * Only the network mappings are rebuilt. The copy, bridge, bulk-connect and resolution flags
    * are kept from the reversed settings.
    */
   protected static VAppNetworkSettings reverseNetworkMappings(VAppNetworkSettings originalSettings,
         VAppNetworkSettings reversedSettings) {
      // reverse the networks
      List<VAppNetworkSettings.VAppNetworkMapping> reversedMappings = reversedSettings.networkMappings.stream()
            .map(currentMapping -> resolveMapping(currentMapping, originalSettings.networkMappings))
            .collect(Collectors.toList());

      return new VAppNetworkSettings(reversedMappings, reversedSettings.copySourceNetworks,
            reversedSettings.bridgeOrgVdcNetworks, reversedSettings.bulkConnectVmNics,
            reversedSettings.resolutionType);
   }

   /**
    * Example: the original mapping is source A to destination B. After reversal a mapping has
    * source B. The original mapping whose destination id equals B's id is A to B, so the result is
    * named after B, with source B and destination A. With zero or several matches, the reversed
    * mapping is kept as is.
    */
   protected static VAppNetworkSettings.VAppNetworkMapping resolveMapping(
         VAppNetworkSettings.VAppNetworkMapping reversedMapping,
         List<VAppNetworkSettings.VAppNetworkMapping> originalMappings) {
      // A mapping without a source org VDC network has nothing to match against and is returned
      // unchanged.
      if (reversedMapping.sourceOrgVdcNetwork == null) {
         return reversedMapping;
      }

      List<VAppNetworkSettings.VAppNetworkMapping> matchingNetworks = originalMappings.stream()
            // ignore local networks
            .filter(onm -> onm.destinationOrgVdcNetwork != null)
            .filter(onm -> reversedMapping.sourceOrgVdcNetwork.id.equals(onm.destinationOrgVdcNetwork.id))
            .collect(Collectors.toList());

      // if found a singular match, override the mapping
      if (matchingNetworks.size() == 1) {
         return new VAppNetworkSettings.VAppNetworkMapping(reversedMapping.sourceOrgVdcNetwork.name,
               reversedMapping.sourceOrgVdcNetwork, matchingNetworks.get(0).sourceOrgVdcNetwork);
      }

      // otherwise, retain the default value
      return reversedMapping;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("reverse", "vappReplication", replicationId);
   }

   /**
    * Relies on at least one VM result. The vApp replication is looked up by the first result's
    * vApp replication id on its destination site.
    */
   protected VappReplicationInfo complete(List<SingleVmReplicationInfo> results) {
      log.trace("{} complete with result: {}", getWorkflowInfo(), results);

      // the vApp result is read from the destination site of any reversed VM
      SingleVmReplicationInfo anyVm = results.iterator().next();
      return vappProviderFactory.provider(anyVm.destination.site).replication(anyVm.vappReplicationId);
   }
}
