/*
 * Exposes manager configuration and replicator registration. One GET returns manager info, and two
 * POSTs, each with a Spring-validated body, add a replicator or set the lookup service. All three
 * pass straight through to ManagerService.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.ManagerInfo;
import com.vmware.h4.cloud.api.model.replicator.NewReplicatorRequest;
import com.vmware.h4.cloud.service.ManagerService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.manager.api.model.ReplicatorInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Implements operations for the replicator manager.
 */
@RestController
public class ManagerController extends ControllerBase {

   /**
    * Performs all three operations; the controller holds no other state.
    */
   @Autowired
   protected ManagerService managerService;

   /**
    * Mapped with Spring's plain RequestMapping, not H4RequestMapping like the two POST endpoints,
    * so only Spring's standard mapping rules apply to this path.
    */
   @RequestMapping(method = RequestMethod.GET, value = "/config/manager")
   public ManagerInfo getManagerInfo() {
      return managerService.getManagerInfo();
   }

   /**
    * The request body is validated before ManagerService.addReplicator runs, and its
    * ReplicatorInfo is returned directly.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/replicators")
   public ReplicatorInfo addReplicator(@Validated @RequestBody NewReplicatorRequest request) {
      return managerService.addReplicator(request);
   }

   /**
    * The request body is validated before ManagerService.setLookupService runs, and its
    * ConfigureLsResponse is returned directly.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/config/manager/lookup-service")
   public ConfigureLsResponse setLookupServiceSso(@Validated @RequestBody ConfigureLsRequest request) {
      return managerService.setLookupService(request);
   }

}
