/*
 * Exposes the destination side of a replication as REST endpoints under /dm-replications. Five of
 * the six endpoints hand their path values, validated body and, for setup, the optional
 * On-Prem-Auth header to DmJobFactory. They return the ApiTask they get back with status 202
 * Accepted. The mark-disks-synced endpoint instead writes directly to
 * DestinationDmReplicationRepo, pairing the path IDs with the manager ID from
 * ReplicatorSecurityHolder, and answers 204 with no body.
 */
package com.vmware.h4.replicator.h4dm.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.replicator.api.h4dm.DestinationDmRecoverySettings;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationSettings;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationSettings;
import com.vmware.h4.replicator.controller.ControllerBase;
import com.vmware.h4.replicator.h4dm.DestinationDmReplicationRepo;
import com.vmware.h4.replicator.h4dm.DmJobFactory;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.task.rest.model.ApiTask;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DestinationDmReplicationController extends ControllerBase {
   @Autowired
   protected DmJobFactory jobFactory;

   /**
    * Used only by markDisksSynced; every other endpoint goes through jobFactory.
    */
   @Autowired
   protected DestinationDmReplicationRepo repo;

   /**
    * Supplies the manager ID that markDisksSynced passes to the repository.
    */
   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   /**
    * Setup destination for replication.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/destination")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationDmReplicationInfo> setupDestination(@RequestHeader(name = "On-Prem-Auth", required = false) Optional<String> onPremAuth,
                                                                 @Validated @RequestBody DestinationDmReplicationSettings settings) {
      // A missing On-Prem-Auth header arrives as an empty Optional, not null, because the header
      // is optional and declared as Optional. @Validated rejects an invalid body before this line
      // runs, so the factory never sees it.
      return jobFactory.setupDestinationJob(settings, onPremAuth);
   }

   /**
    * Destroy a DmReplication destination.
    */
   @H4RequestMapping(method = RequestMethod.DELETE, value = "/dm-replications/{replicationId}/destination")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> destroyDestination(@PathVariable String replicationId) {
      return jobFactory.destroyDestinationJob(replicationId);
   }

   /**
    * Prepares the destination for synchronization.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/destination/prepare-sync")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<PrepareSyncDestinationResponse> prepareSyncDestination(@PathVariable String replicationId,
                                                                   @Validated @RequestBody PrepareSyncDestinationSettings settings) {
      return jobFactory.prepareSyncDestination(replicationId, settings);
   }

   /**
    * Runs the planned migration of the destination.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/destination/migrate")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DestinationDmReplicationInfo> plannedMigration(@PathVariable String replicationId,
                                                                 @Validated @RequestBody DestinationDmRecoverySettings settings) {
      return jobFactory.destinationPlannedMigration(replicationId, settings);
   }

   /**
    * Cleans up the destination side.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/destination/cleanup-sync")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> cleanupSyncDestination(@PathVariable String replicationId) {
      // Always passes false for deleteIncompleteData, so this endpoint cannot ask the cleanup job
      // to delete incomplete data. No request parameter controls the flag.
      return jobFactory.cleanupSyncDestination(replicationId, false);
   }

   /**
    * Marks the disks of the given sync as synced at the destination side.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/destination/sync/{syncId}/mark-disks-synced")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void markDisksSynced(@PathVariable String replicationId, @PathVariable UUID syncId) {
      // Unlike the other endpoints, this one works directly through the repository instead of a
      // job and returns 204. syncId is bound as a UUID, so a path segment that is not a valid UUID
      // fails conversion and this method is never called.
      repo.markDisksSynced(replicationId, securityHolder.getManagerId(), syncId);
   }
}
