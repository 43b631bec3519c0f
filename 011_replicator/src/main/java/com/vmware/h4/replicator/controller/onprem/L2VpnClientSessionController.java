/*
 * Exposes REST endpoints, active only under the onprem profile, for the L2 VPN client sessions of
 * one autonomous edge. Every path is scoped by the edge's UUID. Listing and reading go straight to
 * L2VpnClientSessionService, while create, update and delete are handed to JobFactory and return
 * ApiTask handles. Create and update also forward the Cloud-Auth header to the job.
 */
package com.vmware.h4.replicator.controller.onprem;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.replicator.api.l2vpn.ClientSession;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionCreateSpec;
import com.vmware.h4.replicator.api.l2vpn.ClientSessionUpdateSpec;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.services.onprem.L2VpnClientSessionService;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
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
@Profile("onprem")
@H4RequestMapping
public class L2VpnClientSessionController {

   @Autowired
   protected L2VpnClientSessionService clientSessionService;

   @Autowired
   protected JobFactory jobFactory;

   @RequestMapping(method = RequestMethod.GET, value = "/autonomous-edges/{aeId}/l2vpn-client-sessions")
   public List<ClientSession> listSessions(@PathVariable UUID aeId) {
      return clientSessionService.listSessions(aeId);
   }

   @RequestMapping(method = RequestMethod.GET, value = "/autonomous-edges/{aeId}/l2vpn-client-sessions/{clientSessionId}")
   public ClientSession getSession(@PathVariable UUID aeId, @PathVariable String clientSessionId) {
      return clientSessionService.getSession(aeId, clientSessionId);
   }

   @RequestMapping(method = RequestMethod.POST, value = "/autonomous-edges/{aeId}/l2vpn-client-sessions")
   @ResponseStatus(HttpStatus.CREATED)
   public ApiTask<ClientSession> createSession(
         @PathVariable UUID aeId,
         @RequestHeader("Cloud-Auth") String cloudAuth,
         @Validated @RequestBody ClientSessionCreateSpec createSpec) {
      return jobFactory.createL2VpnClientSessionJob(aeId, cloudAuth, createSpec);
   }

   @RequestMapping(method = RequestMethod.PUT, value = "/autonomous-edges/{aeId}/l2vpn-client-sessions/{clientSessionId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<ClientSession> updateSession(
         @PathVariable UUID aeId,
         @PathVariable String clientSessionId,
         @RequestHeader("Cloud-Auth") String cloudAuth,
         @Validated @RequestBody ClientSessionUpdateSpec updateSpec) {
      return jobFactory.updateL2VpnClientSessionJob(aeId, clientSessionId, cloudAuth, updateSpec);
   }

   @RequestMapping(method = RequestMethod.DELETE, value = "/autonomous-edges/{aeId}/l2vpn-client-sessions/{clientSessionId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> deleteSession(@PathVariable UUID aeId, @PathVariable String clientSessionId) {
      return jobFactory.deleteL2VpnClientSessionJob(aeId, clientSessionId);
   }
}
