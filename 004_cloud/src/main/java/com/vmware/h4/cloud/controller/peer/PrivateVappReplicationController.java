/*
 * Exposes private HTTP endpoints through which a peer site acts on local vApps. Undeploy, tag and
 * newer settings requests are passed to JobFactory, which returns a C4ApiTask for the work; pushed
 * peer state goes to PeerReplicationInfoService, and the older settings listing is answered
 * directly by LocalVcloudInventoryService. The handlers keep no state of their own.
 */
package com.vmware.h4.cloud.controller.peer;

import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.peer.PeerReplicationInfo;
import com.vmware.h4.cloud.api.model.peer.VappSettings;
import com.vmware.h4.cloud.api.model.peer.VappSettingsRequest;
import com.vmware.h4.cloud.api.model.peer.VappSettingsResponse;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.controller.ControllerBase;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.PeerReplicationInfoService;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingUntilVer45;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;

import java.util.Optional;
import java.util.Set;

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
public class PrivateVappReplicationController extends ControllerBase {
   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected JobFactory jobFactory;
   @Autowired
   protected PeerReplicationInfoService peerReplicationInfoService;
   @Autowired
   protected LocalVcloudInventoryService localVcloudInventoryService;

   /**
    * Mapped with the plain Spring annotation, unlike the other handlers here. Without powerOffVms
    * the flag is false, so POST /private/vapp/v1/undeploy becomes undeployVappJob("v1", false) and
    * the reply is 202 with the task.
    */
   @RequestMapping(
         method = RequestMethod.POST,
         value = "/private/vapp/{vappId}/undeploy")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<Void> undeployVapp(
         @PathVariable String vappId,
         @RequestParam Optional<Boolean> powerOffVms) {

      return jobFactory.undeployVappJob(vappId, powerOffVms.orElse(false));
   }

   /**
    * An absent tag parameter is passed on as false; the job is still created rather than skipped.
    */
   @H4RequestMapping(
         method = RequestMethod.POST,
         value = "/private/vapp/{vappId}/tag")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<Void> tagVapp(
         @PathVariable String vappId,
         @RequestParam Optional<Boolean> tag) {

      return jobFactory.tagVappJob(vappId, tag.orElse(false));
   }

   @H4RequestMapping(
      method = RequestMethod.POST,
      value = "/private/state-exchange")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void pushState(@Validated @RequestBody PeerReplicationInfo peerInfo) {
      peerReplicationInfoService.storeState(peerInfo);
   }

   /**
    * Shares its POST path with listVappSettings; the two mapping annotations decide which handler
    * serves a request. This one answers directly, reading only req.vAppIds.
    */
   @RequestMappingUntilVer45(
      method = RequestMethod.POST,
      value = "/private/list-vapp-settings")
   public Set<VappSettings> listVappSettingsVer45(@RequestBody VappSettingsRequest req) {
      return localVcloudInventoryService.collectVappSettings(req.vAppIds);
   }

   /**
    * Hands the whole request to a job and returns a task wrapping a VappSettingsResponse instead
    * of a bare set.
    */
   @RequestMappingVer46Plus(
      method = RequestMethod.POST,
      value = "/private/list-vapp-settings")
   public C4ApiTask<VappSettingsResponse> listVappSettings(@RequestBody VappSettingsRequest req) {
      return jobFactory.vappSettingsJob(req);
   }

}
