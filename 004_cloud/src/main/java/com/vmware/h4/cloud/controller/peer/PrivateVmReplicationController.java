/*
 * Exposes private HTTP endpoints through which a peer site acts on local VMs. Detail lookups,
 * undeploys and tagging are delegated to JobFactory, each returning a C4ApiTask for the queued
 * work, while starting an outgoing replication goes through LocalVmReplicationService after the
 * caller's peer details are read. The handlers hold no state between calls.
 */
package com.vmware.h4.cloud.controller.peer;

import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.controller.ControllerBase;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.peer.api.UndeployVmRequest;
import com.vmware.h4.cloud.peer.client.PeerCloudReplicationSettings;
import com.vmware.h4.cloud.replication.LocalVmReplicationService;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.common.annotation.H4RequestMapping;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Private API - into Vcloud part of hybrid system.
 *
 */
@RestController
public class PrivateVmReplicationController extends ControllerBase {
   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected JobFactory jobFactory;
   @Autowired
   protected LocalVmReplicationService localVmReplicationService;

   /**
    * Uses POST although it only fetches data; replies 202 with a task whose result is the
    * SourceVmDetails of vcdVmId.
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/private/vm-details/{vcdVmId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<SourceVmDetails> sourceVmDetails(
      @PathVariable String vcdVmId) {

      return jobFactory.sourceVmDetailsJob(vcdVmId);
   }

   @H4RequestMapping(
      method = RequestMethod.POST,
      value = "/private/outgoing-replications/vms")
   public C4ApiTask<SingleVmReplicationInfo> startReplication(@Validated @RequestBody PeerCloudReplicationSettings settings) {
      // The returned details are discarded; the call runs only for its own effect, and it runs
      // before any replication is started.
      securityHolder.getPeerUserDetails();
      // The reversal flag comes from the settings body itself, so one endpoint serves both
      // directions; the third argument is left empty.
      return localVmReplicationService.start(settings, settings.isReversed, Optional.empty());
   }

   /**
    * Unlike tagVm, the VM and its vApp are read from the JSON body, not the path; replies 202 with
    * the undeploy task.
    */
   @RequestMapping(
         method = RequestMethod.POST,
         value = "/private/vm/undeploy")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<Void> undeployVm(
         @RequestBody UndeployVmRequest undeployVmReq) {

      return jobFactory.undeployVmJob(undeployVmReq.vappId, undeployVmReq.vmId, undeployVmReq.powerOff);
   }

   /**
    * An absent tag parameter becomes false, so POST /private/vm/vm-1/tag calls tagVmJob("vm-1",
    * false).
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/private/vm/{vmId}/tag")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<Void> tagVm(
         @PathVariable String vmId,
         @RequestParam Optional<Boolean> tag) {

      return jobFactory.tagVmJob(vmId, tag.orElse(false));
   }

}
