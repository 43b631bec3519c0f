/*
 * Forwards replicator configuration calls to ManagerService. There are three validated POST
 * endpoints: a root-password-expiry check, a root-password change and a lookup-service change. The
 * class keeps no state between calls.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.service.ManagerService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.manager.api.ConfigureReplicatorLsRequest;
import com.vmware.h4.manager.api.ReplicatorConnectionSettings;
import com.vmware.va.security.RootPasswordExpired;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReplicatorController extends ControllerBase {
  private static final Logger log = LoggerFactory.getLogger(ReplicatorController.class);

  @Autowired
  protected ManagerService managerService;

  /**
   * Uses POST even though it only reads the expiry state, because the connection settings travel
   * in the validated body.
   */
  @H4RequestMapping(method = RequestMethod.POST, value = "/config/replicators/root-password-expired")
  public RootPasswordExpired isRootPasswordExpired(
          @Validated @RequestBody ReplicatorConnectionSettings request) {

    return managerService.isReplicatorRootPasswordExpired(request);
  }

  /**
   * The Config-Secret header is required by default, so Spring rejects a request without it before
   * this method runs. The secret is passed alongside the body and not checked here.
   */
  @H4RequestMapping(method = RequestMethod.POST, value = "/config/replicators/root-password")
  public void changeRootPassword(
          @Validated @RequestBody ReplicatorConnectionSettings request,
          @RequestHeader("Config-Secret") String secret) {

    managerService.changeReplicatorRootPassword(request, secret);
  }

  /**
   * Returns whatever response ManagerService builds for the lookup-service change, without
   * changing it.
   */
  @H4RequestMapping(method = RequestMethod.POST, value = "/config/replicators/lookup-service")
  public ConfigureLsResponse setLookupServiceSso(
          @Validated @RequestBody ConfigureReplicatorLsRequest request) {

    return managerService.changeReplicatorLookupService(request);
  }

}
