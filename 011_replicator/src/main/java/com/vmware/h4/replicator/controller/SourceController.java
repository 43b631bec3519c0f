/*
 * Exposes REST endpoints for the source side of replications on this replicator. Most handlers do
 * no work themselves: they pass the path id or validated body to JobFactory and return the ApiTask
 * it builds with status 202 Accepted. A few endpoints answer in place: listing reads
 * SourceReplicationRepo, stopping offline sync calls OfflineSyncStopper and then
 * SourceGroupMonitor, monitoring toggles a repo flag, and the configured-replication lookup asks
 * VcInventoryService. The only state is the injected collaborators, shared across requests, plus
 * the securityHolder inherited from ControllerBase.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSourceSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSourceReplicatorSettings;
import com.vmware.h4.replicator.api.DetachSourceResponse;
import com.vmware.h4.replicator.api.H4ReplicationId;
import com.vmware.h4.replicator.api.SourceSettings;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.api.replication.source.SyncRequestResult;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.monitoring.source.SourceGroupMonitor;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.services.OfflineSyncStopper;
import com.vmware.h4.replicator.vc.inventory.VcInventoryService;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SourceController extends ControllerBase {

   private static final Logger log = LoggerFactory.getLogger(SourceController.class);

   /**
    * Builds the task for every asynchronous operation here, so the controller holds no job state
    * of its own.
    */
   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected VcInventoryService vcInventory;

   @Autowired
   protected SourceReplicationRepo sourceReplicationRepo;

   /**
    * Used only by stopOfflineSync, to read back the VM's state once the stop attempt has been
    * made.
    */
   @Autowired
   protected SourceGroupMonitor sourceGroupMonitor;

   /**
    * Receives the replication's id, vCenter, VM and manager ids; this controller only logs its
    * boolean answer.
    */
   @Autowired
   protected OfflineSyncStopper offlineSyncStopper;

   @RequestMapping(value = "/replications/source", method = RequestMethod.GET)
   public Collection<SourceReplication> getSourceReplications() {
      // Returns everything the repo's findAll yields, with no filter by manager and no paging.
      return sourceReplicationRepo.findAll();
   }

   @H4RequestMapping(value = "/replications/source", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SourceReplicationState> setupSource(
         final @RequestHeader(name="On-Prem-Auth", required = false) Optional<String> onPremAuth,
         final @Validated @RequestBody SourceSettings setupSource) {
      return jobFactory.setupSourceJob(setupSource, onPremAuth);
   }

   @RequestMapping(value = "/replications/{replicationId}/source", method = RequestMethod.DELETE)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> stopSource(@PathVariable final String replicationId) {
      return jobFactory.destroySourceJob(replicationId);
   }

   @RequestMapping(value = "/replications/{replicationId}/source/sync", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SyncRequestResult> syncReplication(@PathVariable final String replicationId) {
      return jobFactory.syncSourceJob(replicationId);
   }

   @RequestMapping(value = "/replications/{replicationId}/source/stop-offline-sync", method = RequestMethod.POST)
   public SourceReplicationState stopOfflineSync(@PathVariable final String replicationId) {
      // The stored replication supplies the vCenter, VM and manager ids, so the client only needs
      // to send the replication id.
      SourceReplication repl = sourceReplicationRepo.findById(replicationId);
      boolean stopped = offlineSyncStopper.stopOfflineSync(repl.id, repl.vcId, repl.vmId, repl.managerId);
      // Whether or not the stopper reports success, the handler carries on; the flag is only
      // recorded in the debug log.
      log.debug("Stopped offline sync: {}, for replication: {}", stopped, replicationId);
      // Polling after the stop call means the returned state reflects the VM as it is once the
      // stop has been attempted, not a cached value.
      return sourceGroupMonitor.pollVm(repl);
   }

   @RequestMapping(value = "/replications/{replicationId}/source/pause", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SourceReplicationState> pauseReplication(@PathVariable final String replicationId) {
      return jobFactory.pauseSourceJob(replicationId);
   }

   @RequestMapping(value = "/replications/{replicationId}/source/resume", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SourceReplicationState> resumeReplication(@PathVariable final String replicationId) {
      return jobFactory.resumeSourceJob(replicationId);
   }

   @H4RequestMapping(value = "/replications/{replicationId}/source", method = RequestMethod.PATCH)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SourceReplicationState> reconfigureReplication(@PathVariable final String replicationId,
            @Validated @RequestBody final ReconfigureSourceReplicatorSettings reconfigParams) {
      return jobFactory.reconfigureSourceJob(replicationId, reconfigParams);
   }

   @RequestMapping(value = "/replications/{replicationId}/source/disks", method = RequestMethod.PATCH)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> reconfigureReplicationDisks(@PathVariable final String replicationId,
         @Validated @RequestBody final DiskSourceSettings diskSettings) {
      return jobFactory.reconfigureDisksSourceJob(replicationId, diskSettings);
   }

   @RequestMapping(value = "/replications/{replicationId}/source/unregister", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> sourceVmUnregister(@PathVariable final String replicationId) {
      return jobFactory.sourceVmUnregisterJob(replicationId);
   }

   @RequestMapping(value = "/replications/{replicationId}/source/detach", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<DetachSourceResponse> detachReplication(@PathVariable final String replicationId) {
      return jobFactory.detachSourceJob(replicationId);
   }

   @RequestMapping(value = "/replications/source/attach", method = RequestMethod.POST)
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SourceReplicationState> attachReplication(@Validated @RequestBody final SourceSettings settings) {
      return jobFactory.attachSourceJob(settings);
   }

   @RequestMapping(value = "/replications/{replicationId}/disableFilter", method = RequestMethod.PATCH)
   public ApiTask<Void> disableFilter(@PathVariable final String replicationId) {
      return jobFactory.disableFilter(replicationId);
   }

   @RequestMapping(value = "/inventory/{vcId}/vms/{vmId}/disable-filter", method = RequestMethod.PATCH)
   public ApiTask<Void> disableVmFilter(@PathVariable final String vcId, @PathVariable final String vmId) {
      // The manager id comes from the inherited securityHolder rather than the path, so the
      // caller's own context decides which manager the job acts for.
      return jobFactory.disableVmFilter(securityHolder.getManagerId(), vcId, vmId);
   }

   @RequestMapping(value = "/replications/source/monitor", method = RequestMethod.POST)
   public void monitorReplications(@RequestBody final List<String> replicationIds) {
      log.debug("Enabling filter monitoring for {}", replicationIds);
      sourceReplicationRepo.enableMonitoring(replicationIds);
   }

   @H4RequestMapping(value = "/inventory/{vcId}/vms/{vmId}/configured-replication", method = RequestMethod.GET)
   public H4ReplicationId getConfiguredReplication(@PathVariable final String vcId, @PathVariable final String vmId) {
      // Reads the answer from vCenter inventory for the given VM, not from the replication repo.
      return vcInventory.getConfiguredReplicationId(vcId, vmId);
   }
}
