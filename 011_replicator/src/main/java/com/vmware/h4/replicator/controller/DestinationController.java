package com.vmware.h4.replicator.controller;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.StopDestinationSettings;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsRequest;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsPlacementResponse;
import com.vmware.h4.manager.api.replication.BulkReplicationsRequest;
import com.vmware.h4.manager.api.replication.ExportInstanceResult;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.manager.api.replication.SeedVm;
import com.vmware.h4.manager.api.replication.ShadowVmUpdate;
import com.vmware.h4.manager.api.replication.reconfigure.DiskDestinationSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureDestinationReplicatorSettings;
import com.vmware.h4.replicator.api.AttachDestinationRequest;
import com.vmware.h4.replicator.api.AttachDestinationSettings;
import com.vmware.h4.replicator.api.DestinationRecoverySettings;
import com.vmware.h4.replicator.api.DestinationSettings;
import com.vmware.h4.replicator.api.ReplicaMoveContext;
import com.vmware.h4.replicator.api.SetupDestinationResponse;
import com.vmware.h4.replicator.api.SourceVmsChangedRequest;
import com.vmware.h4.replicator.api.StartMoveReplicaDestinationResponse;
import com.vmware.h4.replicator.api.WaitMoveRequest;
import com.vmware.h4.replicator.api.replication.DetachedReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstanceDetails;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.api.spaf.ReplicationInstanceQuery;
import com.vmware.h4.replicator.api.traffic.TrafficSample;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.repo.ReplicationInstanceService;
import com.vmware.h4.replicator.services.DestinationReplicationService;
import com.vmware.h4.replicator.services.TrafficService;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for the destination side of a replication. Long-running operations are handed to
 * JobFactory and answered at once with the ApiTask and 202 Accepted. Reads and a few small updates
 * go straight to a repo or service and answer with the result itself.
 */
@RestController
public class DestinationController extends ControllerBase {
   private static final Logger log = LoggerFactory.getLogger(DestinationController.class);

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected ReplicationInstanceService instanceService;

   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;

   @Autowired
   protected TrafficService trafficService;

   @Autowired
   protected DestinationReplicationService destinationReplicationService;

   @RequestMapping(
         method = RequestMethod.GET,
         value = "/replications/destination"
   )
   public Collection<DestinationReplicationInfo> findAllReplications() {
      // Answers synchronously with every destination replication the repo returns, with no paging.
      return destinationReplicationRepo.findAllReplications();
   }

   /**
    * Handle the setup destination calls.
    *
    * @param onPremAuth header contains the resource token.
    * @param settings the destination settings.
    * @return a task which returns the setup destination response.
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/destination"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SetupDestinationResponse> setupDestination(
         @RequestHeader(name="On-Prem-Auth", required = false)
         Optional<String> onPremAuth,
         @Validated @RequestBody DestinationSettings settings) {

      return jobFactory.setupDestinationJob(settings, onPremAuth);
   }

   /**
    * Destroy a destination replication.
    *
    * @param replicationId the destination replication being destroyed.
    * @return a job that taskifies the call to destroy a destination.
    */
   @RequestMapping(
         method = RequestMethod.DELETE,
         value = "/replications/{replicationId}"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> destroyDestination(
         @PathVariable(value="replicationId") String replicationId,
         @RequestParam(value="diskCleanup") DiskCleanup diskCleanup,
         @RequestParam(value="cleanupLwdProxyConfig") boolean cleanupLwdProxyConfig
   ) {
      // Both query parameters are required by default, so a request missing diskCleanup or
      // cleanupLwdProxyConfig is rejected before this runs. A diskCleanup value that is not a
      // DiskCleanup constant is rejected too.
      StopDestinationSettings settings = new StopDestinationSettings(
            diskCleanup, cleanupLwdProxyConfig);
      return jobFactory.destroyDestinationJob(replicationId, settings);
   }


   /**
    * Discover the location of a replication.
    *
    * @param replicationId
    */
   @H4RequestMapping(
         method = RequestMethod.GET,
         value = "/replications/{replicationId}/placement")
   public ReplicationPlacement replicationPlacement(
         @PathVariable(value="replicationId") String replicationId) {
      // Answers synchronously with the placement of a single replication.
      // bulkGetReplicationPlacements serves many ids in one request.
      return destinationReplicationRepo.getReplicationPlacement(replicationId);
   }

   @RequestMappingVer46Plus(
         method = RequestMethod.POST,
         value = "/replications/destination/bulk-retrieve-placement"
   )
   public BulkReplicationsPlacementResponse bulkGetReplicationPlacements(
         @RequestBody BulkReplicationsRequest req) {
      // The repo result is wrapped as-is in the response object.
      return new BulkReplicationsPlacementResponse(
            destinationReplicationRepo.getReplicationPlacements(req.replicationIds)
      );
   }


   /**
    * View the recovery settings for a replication.
    *
    * @param replicationId
    * @return the recovery settings.
    */
   @RequestMappingVer45Plus(
         method = RequestMethod.GET,
         value = "/replications/{replicationId}/recovery-settings"
   )
   public RecoverySettings recoverySettings(
         @PathVariable(value="replicationId") String replicationId) {
      // Reads synchronously. Updates go through setRecoverySettings, which returns a task instead.
      return destinationReplicationService.getRecoverySettings(replicationId);
   }

   /**
    * Update the recovery settings for a replication.
    *
    * @param replicationId
    * @param settings
    * @return a task that updates the destination recovery settings
    */
   @RequestMappingVer45Plus(
         method = RequestMethod.PUT,
         value = "/replications/{replicationId}/recovery-settings"
   )
   public ApiTask<RecoverySettings> setRecoverySettings(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody RecoverySettings settings) {
      return jobFactory.updateDestinationRecoverySettingsJob(replicationId, settings);
   }

   /**
    * Validates sets of RecoverySettings for groups of replications.
    *
    * @param req A map where the keys are the replication ids for which the recovery
    *    settings apply.
    * @return a task that validates the destination recovery settings
    */
   @RequestMappingVer46Plus(
         method = RequestMethod.POST,
         value = "/replications/destination/bulk-validate-recovery-settings"
   )
   public ApiTask<BulkRecoverySettingsValidationResponse> bulkValidateRecoverySettings(
         @RequestBody BulkRecoverySettingsRequest req) {
      // Only the replication-to-settings map is passed on. Each key is a replication id and its
      // value is the settings to validate for it.
      return jobFactory.bulkValidateRecoverySettingsJob(req.replicationToRecoverySettings);
   }

   /**
    * Allows for bulk validation of replications
    *
    * @param replicationIds A set of replication ids
    * @param recoveryType the name of the recovery type to validate for
    * @return a task containing all validation results for the replication ids provided
    */
   @RequestMappingVer47Plus(
         method = RequestMethod.POST,
         value = "/replications/destination/bulk-validate-replications/{recoveryType}"
   )
   public ApiTask<Set<ValidationResult>> bulkValidateReplications(
         @RequestBody Set<String> replicationIds, @PathVariable String recoveryType) {

      // RecoveryType.valueOf needs the exact constant name, case included. Any other path value
      // throws IllegalArgumentException before a job is created.
      return jobFactory.replicationRecoveryValidationJob(replicationIds, RecoveryType.valueOf(
            recoveryType));

   }

   /**
    * Validate that a source vm may be recovered to resource pool.
    *
    * @param replicationId
    * @param resourcePoolId
    */
   @RequestMappingVer45Plus(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/validate-source-vm-vhv"
   )
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void validateSourceVmVHV(
         @PathVariable(value="replicationId") String replicationId,
         @RequestParam(value="resourcePoolId") String resourcePoolId) {

      destinationReplicationService.validateSourceVmVHV(replicationId, resourcePoolId);

   }

   /**
    * Perform a disaster recovery failover.
    *
    * @param replicationId
    * @param setting specifies failover conditions such as a point in time (instance) to recover.
    * @return the task that performs the failover operation.
    */
   @RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/failover"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> failover(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody DestinationRecoverySettings setting
   ) {
      return jobFactory.failoverJob(replicationId, setting);
   }

   /**
    * Perform a simulated disaster recovery.
    *
    * @param replicationId
    * @param setting specifies the point in time (instance) to recover, VM folder, etc.
    * @return the task that performs the failover operation.
    */
   @RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/failover-test"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> failoverTest(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody DestinationRecoverySettings setting
   ) {
      return jobFactory.failoverTestJob(replicationId, setting);
   }

   /**
    * Cleanup the vms created for the simulated disaster recovery.
    *
    * @param replicationId
    * @return the task that performs the cleanup operation.
    */
   @RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/cleanup-failover-test"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> cleanupFailoverTest(
         @PathVariable(value="replicationId") String replicationId) {
      return jobFactory.cleanupFailoverTestJob(replicationId);
   }


   @RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/pause"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> pauseReplication(
         @PathVariable(value="replicationId") String replicationId) {
      return jobFactory.pauseDestinationJob(replicationId);
   }


   @RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/resume"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> resumeReplication(
         @PathVariable(value="replicationId") String replicationId) {
      return jobFactory.resumeDestinationJob(replicationId);
   }

   /**
    * Update the replication configuration.
    *
    * @param replicationId
    * @param settings the new destination settings.
    * @return the task that performs the reconfigure operation.
    */
   @H4RequestMapping(
         method = RequestMethod.PATCH,
         value = "/replications/{replicationId}/destination"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> reconfigureReplication(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody ReconfigureDestinationReplicatorSettings settings
   ) {
      // Changes the replication settings as a whole. Disk placements alone are changed through the
      // /disks endpoint below.
      return jobFactory.reconfigureDestinationJob(replicationId, settings);
   }

   /**
    * Update the disk placements used for a replication.
    *
    * @param replicationId
    * @param settings specifies the new disk placements
    * @return the task that performs the reconfigure operation.
    */
   @RequestMapping(
         method = RequestMethod.PATCH,
         value = "/replications/{replicationId}/destination/disks"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SetupDestinationResponse> reconfigureReplicationDisks(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody DiskDestinationSettings settings
   ) {
      // Returns a SetupDestinationResponse, the same type setupDestination produces, rather than a
      // replication state.
      return jobFactory.reconfigureDisksDestinationJob(replicationId, settings);
   }


   /**
    * Get the list of instances for a replication.
    *
    * The limit/offset values are used for pagination. The limit is
    * the maximum number of instances to return and the offset is
    * the first instance to return.
    *
    * @param replicationId
    * @param limit
    * @param offset
    * @return the "page" of results
    **/
   @H4RequestMapping(
         method = RequestMethod.GET,
         value = "/replications/{replicationId}/destination/instances"
   )
   public QueryResult<ReplicationInstanceDetails> getReplicationInstances(
         @PathVariable(value="replicationId") String replicationId,
         @RequestParam Optional<Integer> limit,
         @RequestParam Optional<Integer> offset) {
      return instanceService.listInstances(
            new ReplicationInstanceQuery(replicationId, limit, offset));
   }

   /**
    * Get the list of archived instances for a replication.
    *
    * The limit/offset values are used for pagination. The limit is
    * the maximum number of instances to return and the offset is
    * the first instance to return.
    *
    * @param replicationId
    * @param limit
    * @param offset
    * @return the "page" of results
    **/
   @H4RequestMapping(
         method = RequestMethod.GET,
         value = "/replications/{replicationId}/destination/archived-instances"
   )
   public QueryResult<ReplicationInstanceDetails> getArchivedReplicationInstances(
         @PathVariable(value="replicationId") String replicationId,
         @RequestParam Optional<Integer> limit,
         @RequestParam Optional<Integer> offset) {
      return instanceService.listArchivedInstances(
            new ReplicationInstanceQuery(replicationId, limit, offset));
   }


   /**
    * Get the details about a specific instance.
    *
    * @return details for the specified instance.
    */
   @H4RequestMapping(
         method = RequestMethod.GET,
         value = "/replications/{replicationId}/destination/instances/{instanceId}"
   )
   public ReplicationInstanceDetails getInstancesById(
         @PathVariable(value="replicationId") String replicationId,
         @PathVariable(value="instanceId") String instanceId
   ) {
      // Looks up an active instance. Archived instances are reached through getArchiveInstanceById
      // instead.
      return instanceService.getInstance(replicationId, instanceId);
   }


   /**
    * Get the details about an archived instance.
    *
    * @return details for the specified archived instance.
    */
   @H4RequestMapping(
         method = RequestMethod.GET,
         value = "/replications/{replicationId}/destination/archived-instances/{instanceId}"
   )
   public ReplicationInstanceDetails getArchiveInstanceById(
         @PathVariable(value="replicationId") String replicationId,
         @PathVariable(value="instanceId") String instanceId
   ) {
      return instanceService.getArchiveInstance(replicationId, instanceId);
   }


   /**
    * Takes source VM hardware changes pushed to this replicator. Only vmConfigs is passed to the
    * repo, and the 204 is built explicitly with no body.
    */
   @RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/destination/source-vm-hw-updated"
   )
   public ResponseEntity<Void> replicatorSourceVmChange(
         @RequestBody SourceVmsChangedRequest changes
   ) {
      // String concatenation calls toString on the whole request even when INFO is disabled.
      log.info("Received source vm changes " + changes);
      destinationReplicationRepo.updateSourceVmInfo(changes.vmConfigs);
      return new ResponseEntity<>(HttpStatus.NO_CONTENT);
   }

   /**
    * Detach a destination replication
    */
   @RequestMapping(method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/detach")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DetachedReplication> detachReplication(
         @PathVariable(value="replicationId") String replicationId) {
      return jobFactory.detachDestinationJob(replicationId);
   }

   /**
    * Destination attach a detached replication
    *
    * @param attachRequest
    */
   @RequestMapping(method = RequestMethod.POST,
         value = "/replications/destination/attach")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> attachReplication(
         @Validated @RequestBody AttachDestinationRequest attachRequest) {
      // Unlike re-attach, the replication to attach is identified only by the body. The four parts
      // of the request are passed to the job separately.
      return jobFactory.attachDestinationJob(
            attachRequest.attachSettings,
            attachRequest.detachedReplication,
            attachRequest.srcLwdSettings,
            attachRequest.vmConfigInfo);
   }

   /**
    * Destination re-attach a replication with new settings
    */
   @RequestMapping(method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/re-attach")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> reAttachReplication(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody AttachDestinationSettings attachSettings) {
      // The replication is named twice, in the path and in the body. They must match exactly
      // (case-sensitive equals), so the job can never act on a replication other than the one
      // addressed by the URL. On a mismatch the body's value is reported and no job is created.
      if (!replicationId.equals(attachSettings.replicationId)) {
         throw new BadUserInput("replicationId", attachSettings.replicationId);
      }
      return jobFactory.reattachDestinationJob(attachSettings);
   }

   /**
    * Recommend replicas to move, register offline VM at new replicas, and move/clone VMDKs
    */
   @RequestMapping(method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/start-move-replica")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<StartMoveReplicaDestinationResponse> startMoveReplica(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody ReplicationPlacement moveSettings) {
      return jobFactory.startMoveReplicaDestinationJob(replicationId, moveSettings);
   }

   /**
    * Wait for HBR VmMotion task to finish.
    */
   @RequestMapping(method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/wait-move-replica")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> waitMoveReplica(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody WaitMoveRequest waitMoveRequest) {
      // Only hbrMoveTaskId of the request is used to wait on the move.
      return jobFactory.waitMoveReplicaDestinationJob(replicationId, waitMoveRequest.hbrMoveTaskId);
   }

   /**
    * Switch HBR VM to new datastore and register VM at new resource pool and folder
    */
   @RequestMapping(method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/finish-move-replica")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> finishMoveReplica(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody ReplicaMoveContext moveContext) {
      // Last move step. It runs from the ReplicaMoveContext supplied by the caller, not from
      // stored state loaded here.
      return jobFactory.finishMoveReplicaDestinationJob(replicationId, moveContext);
   }

   /**
    * Cancel move replica operation
    */
   @RequestMapping(method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/cancel-move-replica")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationReplicationState> cancelMoveReplica(
         @PathVariable(value="replicationId") String replicationId) {
      // Cancels a move started with start-move-replica. No body is needed, only the replication
      // id.
      return jobFactory.cancelMoveReplicaDestinationJob(replicationId);
   }

   /**
    * prune an instance
    * @param replicationId
    * @param instanceId
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/instances/{instanceId}/prune"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> pruneInstance(
      @PathVariable(value="replicationId") String replicationId,
      @PathVariable(value="instanceId") String instanceId
   ) {
      // Pruning is asynchronous and the task carries no result.
      return jobFactory.pruneInstanceJob(replicationId, instanceId);
   }

   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/export-instance"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ExportInstanceResult> exportInstance(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody ExportInstanceSettings exportInstanceSettings
   ) {
      // The task result describes the exported instance.
      return jobFactory.exportInstanceJob(replicationId, exportInstanceSettings);
   }

   @H4RequestMapping(
      method = RequestMethod.POST,
      value = "/replications/{replicationId}/destination/instances/{instanceId}/archive"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ReplicationInstanceDetails> archiveInstance(
      @PathVariable(value="replicationId") String replicationId,
      @PathVariable(value="instanceId") String instanceId
   ) {
      // Archiving is asynchronous. The task yields the instance details once it is archived.
      return jobFactory.archiveInstanceJob(replicationId, instanceId);
   }

   /**
    * Returns traffic sample for a replication.
    *
    * @param replicationId
    * @return the traffic aggregated from destination replicator
    */
   @H4RequestMapping(
         method = RequestMethod.GET,
         value = "/replications/{replicationId}/destination/rt-traffic"
   )
   public TrafficSample realtimeSample(
         @PathVariable(value="replicationId") String replicationId
         ) {
      // Answers synchronously with the current traffic sample for the replication.
      return trafficService.realtimeSample(replicationId);
   }


   /**
    * Pin an instance.
    * @param replicationId replication ID
    * @param instanceId instance ID
    * @return selected instance
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/instances/{instanceId}/pin"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ReplicationInstanceDetails pinInstance(
         @PathVariable(value="replicationId") String replicationId,
         @PathVariable(value="instanceId") String instanceId
   ) {
      return instanceService.pinInstance(replicationId, instanceId);
   }

   /**
    * Unpin an instance.
    * @param replicationId replication ID
    * @param instanceId instance ID
    * @return selected instance
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/instances/{instanceId}/unpin"
   )
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ReplicationInstanceDetails unpinInstance(
         @PathVariable(value="replicationId") String replicationId,
         @PathVariable(value="instanceId") String instanceId
   ) {
      return instanceService.unpinInstance(replicationId, instanceId);
   }

   /**
    * Delete the seed files
    * @param replicationId
    * @param seedVm
    * @return a task to delete seed vm files
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/delete-seed-files"
   )
   public ApiTask<Void> deleteSeedFiles(
         @PathVariable(value="replicationId") String replicationId,
         @Validated @RequestBody SeedVm seedVm
   ) {
      return jobFactory.deleteSeedVmFiles(replicationId, seedVm.vcId, seedVm.moId);
   }

   /**
    * Notifies the replicator of a successfully recovered VM's new Storage
    * Profile information.
    *
    * @param replicationId
    * @param request the recovered VM's storage profile settings.
    * @return a task that applies the storage profile information
    */
   @RequestMappingVer47Plus(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/recovered-vm-storage-profile"
   )
   public ApiTask<Void> recoveredVmStorageProfile(
         @PathVariable(value="replicationId") String replicationId,
         @RequestBody RecoveryStorageProfileSettings request) {
      // The body is not @Validated and is passed to the job unchanged.
      return jobFactory.replicatorRecoveredVmStorageProfileJob(replicationId, request);
   }

   /**
    * Sets a flag that indicates that the destination replication needs to be
    * reloaded.
    *
    * @param replicationId
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/mark-for-reload"
   )
   public void markForReload(
         @PathVariable(value="replicationId") String replicationId) {
      // Only sets the reload flag and answers synchronously with an empty body. The reload itself
      // is not done in this call.
      destinationReplicationService.markReplicationForReload(replicationId);
   }

   /**
    * Updates the shadow VM.
    *
    * @param replicationId
    * @param shadowVmUpdate
    */
   @RequestMappingVer47Plus(
         method = RequestMethod.POST,
         value = "/replications/{replicationId}/destination/shadow-vm"
   )
   public void updateShadowVm(
         @PathVariable(value="replicationId") String replicationId, @RequestBody ShadowVmUpdate shadowVmUpdate) {

      // Only shadowVmId of the update is used. The change is applied synchronously.
      destinationReplicationService.updateShadowVm(replicationId, shadowVmUpdate.shadowVmId);
   }
}
