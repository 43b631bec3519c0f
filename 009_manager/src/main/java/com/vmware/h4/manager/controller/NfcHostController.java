/*
 * Relays trusted-host and banned-host management to a single replicator. Every endpoint follows
 * the same steps: look up the replicator by the instance ID in the path, acquire a
 * ReplicatorClient for it from ReplicatorConnector inside try-with-resources, make one client
 * call, and let the close release the client. Listing, trusting and untrusting use plain
 * @RequestMapping, while the banned-host list, ban and unban use RequestMappingVer45Plus. Each
 * request body is a TrustedHost validated before the client call.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.replicator.api.model.HostInfo;
import com.vmware.h4.replicator.api.model.TrustedHost;
import com.vmware.h4.replicator.client.ReplicatorClient;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Management of NFC restricted hosts.
 */
@RestController
public class NfcHostController extends ControllerBase {
  /**
   * Hands out a client connection for a given replicator, and each endpoint closes that client
   * again.
   */
  @Autowired
  protected ReplicatorConnector replicatorConnector;

  /**
   * Maps the path ID to the ReplicatorInfo the connector needs.
   */
  @Autowired
  protected ReplicatorRepo replicatorRepo;

  @RequestMapping(method = RequestMethod.GET, value = "/replicators/{replicatorId}/hosts")
  public List<HostInfo> trustedHosts(@PathVariable UUID replicatorId) {
    // The path value is matched against the replicator's instance ID, so only that ID reaches the
    // right replicator.
    ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);
    // try-with-resources closes the client even when the call throws, so every acquire is paired
    // with a close.
    try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
      return client.trustedHosts();
    }
  }

  @RequestMapping(method = RequestMethod.POST,
      value = "/replicators/{replicatorId}/hosts/trust")
  public void trustHost(@PathVariable UUID replicatorId,
      @Validated  @RequestBody TrustedHost host) {
    ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);
    try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
      // Nothing is returned to the caller, so a failure on the replicator shows up only as an
      // exception from the client.
      client.trustHost(host);
    }
  }

  @RequestMapping(method = RequestMethod.POST,
      value = "/replicators/{replicatorId}/hosts/untrust")
  public void untrustHost(@PathVariable UUID replicatorId,
      @Validated @RequestBody TrustedHost host) {
    ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);
    try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
      // Uses the same TrustedHost body type as trustHost, validated the same way.
      client.untrustHost(host);
    }
  }

  // ----------- h4/v45

  @RequestMappingVer45Plus(method = RequestMethod.GET,
      value = "/replicators/{replicatorId}/banned-hosts")
  public List<TrustedHost> bannedHosts(@PathVariable UUID replicatorId) {
    ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);
    try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
      // Banned hosts come back as TrustedHost objects, the same type that the ban and unban calls
      // take.
      return client.bannedHosts();
    }
  }

  @RequestMappingVer45Plus(method = RequestMethod.POST,
      value = "/replicators/{replicatorId}/hosts/ban")
  public void banHost(@PathVariable UUID replicatorId,
      @Validated  @RequestBody TrustedHost host) {
    ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);
    try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
      // Follows the same acquire, call and close pattern as trustHost, only on the ban list.
      client.banHost(host);
    }
  }

  @RequestMappingVer45Plus(method = RequestMethod.POST,
      value = "/replicators/{replicatorId}/hosts/unban")
  public void unbanHost(@PathVariable UUID replicatorId,
      @Validated @RequestBody TrustedHost host) {
    ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);
    try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
      // The client is closed after the call, as in every other endpoint here.
      client.unbanHost(host);
    }
  }
}
