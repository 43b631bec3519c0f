/*
 * Serves the L2 stretch endpoints. Two GET calls read session capability, globally or for one edge
 * gateway, straight from L2VpnSessionService. Create, update and delete of sessions on an edge
 * gateway are handed to JobFactory, and the C4ApiTask it returns is the response body. Request
 * bodies pass Spring validation before any job is requested. Create answers 201, while update and
 * delete answer 202.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionCapability;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionCreateSpec;
import com.vmware.h4.cloud.api.model.vcloud.L2VpnSessionUpdateSpec;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.service.L2VpnSessionService;
import com.vmware.h4.common.annotation.H4RequestMapping;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API controller for managing NSX Edge L2VPN sessions.
 */
@RestController
public class L2VpnSessionController extends ControllerBase {

   /**
    * Answers only the capability reads here; session changes go through jobFactory instead.
    */
   @Autowired
   protected L2VpnSessionService service;

   /**
    * Produces the tasks for session create, update and delete.
    */
   @Autowired
   protected JobFactory jobFactory;

   @H4RequestMapping(method = RequestMethod.GET, value = "/l2stretch/capability")
   public L2VpnSessionCapability getCapability() {
      return service.getCapability();
   }

   /**
    * Capability for one edge gateway, as opposed to the gateway-independent getCapability.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/l2stretch/edge-gateways/{edgeGatewayId}/capability")
   public L2VpnSessionCapability getEdgeCapability(@PathVariable UUID edgeGatewayId) {
      return service.getCapability(edgeGatewayId);
   }

   /**
    * Answers 201 Created with a task rather than the session itself. createSpec is validated
    * before the method runs, so an invalid body never reaches jobFactory.
    */
   @H4RequestMapping(method = RequestMethod.POST, value = "/l2stretch/edge-gateways/{edgeGatewayId}/l2vpn-sessions")
   @ResponseStatus(HttpStatus.CREATED)
   public C4ApiTask<L2VpnSession> createSession(@PathVariable UUID edgeGatewayId,
                                                @RequestBody @Validated L2VpnSessionCreateSpec createSpec) {
      return jobFactory.createL2VpnSessionJob(edgeGatewayId, createSpec);
   }

   /**
    * Answers 202 Accepted. The session is addressed by the gateway UUID plus a string session id,
    * and the body is validated as for create.
    */
   @H4RequestMapping(method = RequestMethod.PUT, value = "/l2stretch/edge-gateways/{edgeGatewayId}/l2vpn-sessions/{l2VpnSessionId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<L2VpnSession> updateSession(@PathVariable UUID edgeGatewayId,
                                                @PathVariable String l2VpnSessionId,
                                                @RequestBody @Validated L2VpnSessionUpdateSpec updateSpec) {
      return jobFactory.updateL2VpnSessionJob(edgeGatewayId, l2VpnSessionId, updateSpec);
   }

   /**
    * Also 202 Accepted. The task's result type is Void, so no session comes back when it finishes.
    */
   @H4RequestMapping(method = RequestMethod.DELETE, value = "/l2stretch/edge-gateways/{edgeGatewayId}/l2vpn-sessions/{l2VpnSessionId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public C4ApiTask<Void> deleteSession(@PathVariable UUID edgeGatewayId,
                                        @PathVariable String l2VpnSessionId) {
      return jobFactory.deleteL2VpnSessionJob(edgeGatewayId, l2VpnSessionId);
   }

}
