/*
 * Exposes the source side of a replication as REST endpoints under /dm-replications, matching the
 * destination controller. Every endpoint delegates to DmJobFactory with the path replicationId,
 * the validated request body and, for setup, the optional On-Prem-Auth header, then returns the
 * factory's ApiTask with 202 Accepted. The controller keeps no state of its own and, unlike the
 * destination side, uses no repository or security holder.
 */
package com.vmware.h4.replicator.h4dm.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.replicator.api.h4dm.ForwardDataSettings;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceSettings;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationSettings;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.controller.ControllerBase;
import com.vmware.h4.replicator.h4dm.DmJobFactory;
import com.vmware.task.rest.model.ApiTask;

import java.util.Optional;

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
public class SourceDmReplicationController extends ControllerBase {
   /**
    * The only collaborator; each endpoint is a single call on it.
    */
   @Autowired
   protected DmJobFactory jobFactory;

   /**
    * Setup source for replication.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/source")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<VmInfo> setupSource(@RequestHeader(name = "On-Prem-Auth", required = false) Optional<String> onPremAuth,
                                      @Validated @RequestBody SourceDmReplicationSettings settings) {
      // The task's result type is VmInfo, whereas forwardData's task yields
      // SourceDmReplicationInfo.
      return jobFactory.setupSourceJob(settings, onPremAuth);
   }

   /**
    * Destroy a DmReplication source.
    */
   @H4RequestMapping(method = RequestMethod.DELETE, value = "/dm-replications/{replicationId}/source")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> destroySource(@PathVariable String replicationId) {
      // The destination half has its own DELETE endpoint, so removing both sides of a replication
      // takes two separate calls.
      return jobFactory.destroySourceJob(replicationId);
   }

   /**
    * Prepares the source for synchronization.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/source/prepare-sync")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<PrepareSyncSourceResponse> prepareSyncSource(@PathVariable String replicationId,
                                                               @Validated @RequestBody PrepareSyncSourceSettings settings) {
      // @Validated means a body that fails bean validation is rejected before the factory is
      // called, so no task is created for it.
      return jobFactory.prepareSyncSource(replicationId, settings);
   }

   /**
    * Forwards the data.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/source/forward-data")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SourceDmReplicationInfo> forwardData(@PathVariable String replicationId,
                                                       @Validated @RequestBody ForwardDataSettings settings) {
      return jobFactory.forwardData(replicationId, settings);
   }

   /**
    * Cleans up the source side.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/dm-replications/{replicationId}/source/cleanup-sync")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> cleanupSyncSource(@PathVariable String replicationId) {
      // Unlike the destination counterpart, this cleanup carries no deleteIncompleteData choice;
      // the factory method receives only the replication ID.
      return jobFactory.cleanupSyncSource(replicationId);
   }
}
