/*
 * Exposes REST endpoints that list, trust, untrust, ban and unban hosts. Each endpoint passes the
 * request straight to NfcHostManagerService and keeps no state of its own. Only trusting a host
 * reads the calling peer from the security holder. The other write endpoints pass just the vcId
 * and hostId pair from the validated TrustedHost body. The banned-host routes use the 4.5-plus
 * mapping annotation, while the trust routes use plain request mappings.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.replicator.api.model.HostInfo;
import com.vmware.h4.replicator.api.model.TrustedHost;
import com.vmware.h4.replicator.model.AuthenticatedUserDetails;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NfcHostController extends ControllerBase {

   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   @Autowired
   protected NfcHostManagerService hostService;

   /**
    * The response is whatever list of HostInfo the service builds. It is not the TrustedHost shape
    * that the write endpoints accept.
    */
   @RequestMapping(method = RequestMethod.GET, value = "/hosts")
   public List<HostInfo> trustedHosts() {
      return hostService.getHbrTrustedHosts();
   }

   @RequestMapping(method = RequestMethod.POST, value = "/hosts/trust")
   public void addHost(@Validated @RequestBody final TrustedHost host) {
      // The peer id is sent along with the enable call, so this request needs an authenticated
      // peer whose details the holder can supply.
      AuthenticatedUserDetails peerDetails = securityHolder.getPeerDetails();
      hostService.enableNfcHost(peerDetails.peer.id, host.vcId, host.hostId);
   }

   @RequestMapping(method = RequestMethod.POST, value = "/hosts/untrust")
   public void removeHost(@Validated @RequestBody final TrustedHost host) {
      // Untrusting takes no peer id, unlike trusting. The vcId and hostId pair alone identifies
      // the host for the service.
      hostService.disableNfcHost(host.vcId, host.hostId);
   }

   @RequestMappingVer45Plus(method = RequestMethod.GET, value = "/banned-hosts")
   public List<TrustedHost> bannedHosts() {
      return hostService.bannedHosts();
   }

   @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/hosts/ban")
   public void banHost(@Validated @RequestBody final TrustedHost host) {
      // Banning and unbanning use the same vcId and hostId pair as trust, taken from the validated
      // body.
      hostService.banHost(host.vcId, host.hostId);
   }

   @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/hosts/unban")
   public void unbanHost(@Validated @RequestBody final TrustedHost host) {
      hostService.unbanHost(host.vcId, host.hostId);
   }
}
