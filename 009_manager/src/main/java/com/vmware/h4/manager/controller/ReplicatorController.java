/*
 * Exposes REST endpoints to list, look up, add, pair, repair and remove replicators, to change
 * their root password and lookup service, and to move them in and out of maintenance mode.
 * Handlers delegate to ReplicatorService, read through ReplicatorRepo and start asynchronous work
 * through JobFactory; RuntimeConfig gates additions at the local site and supplies this instance's
 * UUID. Most state-changing handlers share one shape: call the service, then post an event through
 * ManagementEventsService built from the result. On any exception they post the same kind of event
 * carrying the exception and rethrow it unchanged. Reads are scoped by currentOwner() from the
 * base class together with the security holder's isAnyAdmin() flag.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingUntilVer45;
import com.vmware.h4.common.annotation.RequestMappingUntilVer46;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.common.util.UUIDUtil;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4.manager.api.ConfigureReplicatorLsRequest;
import com.vmware.h4.manager.api.NewReplicatorRequest;
import com.vmware.h4.manager.api.PairReplicatorRequest;
import com.vmware.h4.manager.api.PairReplicatorResponse;
import com.vmware.h4.manager.api.RemoteReplicatorDetails;
import com.vmware.h4.manager.api.ReplicatorConnectionSettings;
import com.vmware.h4.manager.api.UpdateReplicatorRequest;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.model.ReplicatorStats;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.replicator.ReplicatorService;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;
import com.vmware.util.CertUtil;
import com.vmware.va.security.RootPasswordExpired;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "replicators")
@RestController
public class ReplicatorController extends ControllerBase {

  /**
   * The read methods pass both the caller's owner and isAnyAdmin() to this repository, and the
   * repository applies that scoping.
   */
  @Autowired protected ReplicatorRepo       replicatorRepo;
  @Autowired protected ReplicatorService    replicatorService;
  @Autowired protected H4SecurityHolder     securityHolder;
  @Autowired protected RuntimeConfig        runtimeConfig;
  @Autowired protected JobFactory           jobFactory;
  @Autowired protected ManagementEventsService eventsService;

  private static final Logger log = LoggerFactory.getLogger(ReplicatorController.class);

  @ApiOperation(nickname = "list-replicators", value = "${replicators.listReplicators.summary}", notes = "${replicators.listReplicators.notes}")
  public @H4RequestMapping(method = RequestMethod.GET, value = "/replicators")
  List<ReplicatorInfo> listReplicators(
      @ApiParam(value = "Optional comma-separated sites on which operation should be executed on.", example = "site1,site2")
      @RequestParam Optional<String> sites) {
    // The sites filter is honoured only for admins. A non-admin's sites parameter is ignored, and
    // the owner-scoped listing below is returned instead. ObjectUtil.toSet gets an identity
    // mapper, so each element keeps its text as given.
    if(ObjectUtil.isNotBlank(sites) && securityHolder.isAnyAdmin()) {
      return replicatorRepo.findBySites(ObjectUtil.toSet(sites.get(), x -> x));
    } else {
      return replicatorRepo.findAll(currentOwner(), securityHolder.isAnyAdmin());
    }
  }

  public @H4RequestMapping(method = RequestMethod.GET, value = "/replicators/stats")
   List<ReplicatorStats> replicatorStats() {
    return replicatorRepo.replicatorStats(currentOwner(), securityHolder.isAnyAdmin());
  }

  public @RequestMapping(method = RequestMethod.GET, value = "/replicators/{replicatorId}")
   ReplicatorInfo replicatorDetails(@PathVariable String replicatorId) {
    // A malformed id makes UUID.fromString throw IllegalArgumentException before the repository is
    // queried.
    UUID id = UUID.fromString(replicatorId);
    Optional<ReplicatorInfo> replicator =
        replicatorRepo.findByOwnerAndId(currentOwner(), securityHolder.isAnyAdmin(), id);
    if (!replicator.isPresent()) {
      // The not-found error carries the raw path string, not the parsed UUID.
      throw new ReplicatorNotFoundException(replicatorId);
    }
    return replicator.get();
  }

  public @H4RequestMapping(method = RequestMethod.POST, value = "/replicators/by-certificate")
  ReplicatorInfo findByCertificate(@RequestBody byte[] certificate) {
    // The body is the raw certificate bytes, parsed by CertUtil.parseX509. If no peer matches, a
    // NotFoundException with no detail is thrown.
    return replicatorRepo.findPeer(CertUtil.parseX509(certificate)).orElseThrow(() ->
        new NotFoundException());
  }

  public @RequestMapping(method = RequestMethod.POST, value = "/replicators/{replicatorId}/additional-manager")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  void additionalManagerForReplicator(@PathVariable UUID replicatorId,
          @RequestBody @Validated AdditionalManagerRequest request) {
    replicatorService.additionalManagerForReplicator(replicatorId, request);
  }

  public @H4RequestMapping(method = RequestMethod.DELETE, value = "/replicators/{replicatorId}/remove-manager/{managerId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  void removeManagerForReplicator(@PathVariable UUID replicatorId, @PathVariable UUID managerId) {
    replicatorService.removeManagerForReplicator(replicatorId, managerId);
  }

  @ApiOperation(nickname = "add-replicator", value = "${replicators.addReplicator.summary}", notes = "${replicators.addReplicator.notes}")
  public @H4RequestMapping(method = RequestMethod.POST, value = "/replicators")
  ReplicatorInfo addReplicator(
      @ApiParam(value = "The new replicator request.", example = "${new.replicator.request.example}")
      @Validated @RequestBody NewReplicatorRequest req) {
    try {
      // Rejects an addition at the local site when V2V is enabled and this is not a provider
      // deployment. The exception is thrown inside the try, so it also produces a failure event
      // before reaching the caller.
      if (runtimeConfig.isV2V() && !runtimeConfig.isProviderDeployment() && runtimeConfig.isLocalSite(req.site)) {
        log.error("Additional replicators are supported only for V2V provider deployment.");
        throw new UnsupportedOperationException();
      }
      // The result is kept in a local so the event lambda can capture it. postEvent gets a
      // supplier, and the event is built from it with null standing for no error.
      ReplicatorInfo result = replicatorService.addReplicator(req);
      eventsService.postEvent(() -> eventsService.buildAddReplicatorEvent(req, result, null));
      return result;
    } catch (Exception e) {
      // The failure event carries a null result plus the caught exception. throw e rethrows the
      // same instance, so callers see the original error type.
      eventsService.postEvent(() -> eventsService.buildAddReplicatorEvent(req, null, e));
      throw e;
    }
  }

  @ApiOperation(nickname = "add-local-replicator", value = "${replicators.addLocalReplicator.summary}", notes = "${replicators.addLocalReplicator.notes}")
  public @H4RequestMapping(method = RequestMethod.POST, value = "/replicators/local")
  ReplicatorInfo addLocalReplicator(
      @ApiParam(value = "The SSO credentials.", example = "${sso.credentials.example}")
      @Validated @RequestBody SsoCredentials creds) {
    try {
      // No request object exists here, so both events pass null in the request slot and the
      // credentials are never handed to the event builder.
      ReplicatorInfo result = replicatorService.addLocalReplicator(creds);
      eventsService.postEvent(() -> eventsService.buildAddReplicatorEvent(null, result, null));
      return result;
    } catch (Exception e) {
      eventsService.postEvent(() -> eventsService.buildAddReplicatorEvent(null, null, e));
      throw e;
    }
  }

  @RequestMappingUntilVer45(method = RequestMethod.POST, value = "/replicators/{replicatorId}/reset-cookie")
  public ReplicatorInfo resetReplicatorPairingCookieVer45(@PathVariable UUID replicatorId,
                @Validated @RequestBody(required = false) RemoteReplicatorDetails details) {
    try {
      // On this mapping the body is bare RemoteReplicatorDetails. Wrapping it as
      // UpdateReplicatorRequest(null, details) lets both mappings share resetPairingCookie. The
      // body is optional, so details may be null.
      ReplicatorInfo result = replicatorService.resetPairingCookie(replicatorId, new UpdateReplicatorRequest(null, details));
      eventsService.postEvent(() -> eventsService.buildRepairReplicatorEvent(replicatorId.toString(), result, null));
      return result;
    } catch (Exception e) {
      eventsService.postEvent(() -> eventsService.buildRepairReplicatorEvent(replicatorId.toString(), null, e));
      throw e;
    }
  }

  @ApiOperation(nickname = "repair-replicator", value = "${replicators.repair.summary}", notes = "${replicators.repair.notes}")
  @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/replicators/{replicatorId}/reset-cookie")
  public ReplicatorInfo resetReplicatorPairingCookie(@ApiParam(value = "Replicator ID.", example = "585e2498-2f0a-4795-bc23-3c98764b748e")
                                              @PathVariable UUID replicatorId,
                                              @ApiParam(value = "Update replicator request.", example = "${update.replicator.request.example}")
                                              @Validated @RequestBody(required = false) UpdateReplicatorRequest request) {
    try {
      // The body is optional, so request may be null; it is handed to the service as is.
      ReplicatorInfo result = replicatorService.resetPairingCookie(replicatorId, request);
      eventsService.postEvent(() -> eventsService.buildRepairReplicatorEvent(replicatorId.toString(), result, null));
      return result;
    } catch (Exception e) {
      eventsService.postEvent(() -> eventsService.buildRepairReplicatorEvent(replicatorId.toString(), null, e ));
      throw e;
    }
  }

  public @RequestMapping(method = RequestMethod.PATCH, value = "/replicators")
  PairReplicatorResponse pairReplicator(HttpServletRequest request,
                                        @RequestHeader("Pairing-Cookie") String pairingCookie,
                                        @RequestBody PairReplicatorRequest pairRequest) {
    try {
      // The client certificate chain is read from the standard servlet attribute that the
      // container fills during TLS client authentication. It is null when no client certificate
      // was presented, and it is passed to the service without a check.
      X509Certificate[] certs =  (X509Certificate[])request.getAttribute("javax.servlet.request.X509Certificate");
      // The certificates, the Pairing-Cookie header, and the instance id, URLs and LWD settings
      // from the body all go to the service in one call.
      ReplicatorInfo replicator = replicatorService.pairReplicator(certs, pairingCookie, pairRequest.instanceId, pairRequest.apiUrl, pairRequest.publicApiUrl, pairRequest.lwdSettings);
      eventsService.postEvent(() -> eventsService.buildPairReplicatorEvent(pairRequest, replicator, null));
      // The response gives this manager's instance UUID and echoes the owner, site and description
      // stored for the paired replicator.
      return new PairReplicatorResponse(runtimeConfig.instanceUuid(), replicator.owner, replicator.site, replicator.description);
    } catch (Exception e) {
      eventsService.postEvent(() -> eventsService.buildPairReplicatorEvent(pairRequest, null, e));
      throw e;
    }
  }

  @ApiOperation(nickname = "remove-replicator", value = "${replicators.removeReplicator.summary}", notes = "${replicators.removeReplicator.notes}")
  public @RequestMapping(method = RequestMethod.DELETE, value = "/replicators/{replicatorId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  void removeReplicator(
      @ApiParam(value = "The UUID of the Replicator instance.", example = "1728d2d7-830b-4ad2-8856-0453bf9cd20b")
      @PathVariable UUID replicatorId) {
    try {
      // The success event is posted only after removal returns, so a failed removal never produces
      // a success event.
      replicatorService.removeReplicator(replicatorId);
      eventsService.postEvent(() -> eventsService.buildRemoveReplicatorEvent(replicatorId.toString(), null));
    } catch (Exception e) {
      eventsService.postEvent(() -> eventsService.buildRemoveReplicatorEvent(replicatorId.toString(), e));
      throw e;
    }
  }

  public @RequestMapping(method = RequestMethod.DELETE, value = "/replicators")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  void removeHalfPaired(@RequestParam("pairingCookie") String pairingCookie) {
    // Addressed by the pairingCookie query parameter rather than by a replicator id. Unlike
    // removeReplicator, no event is posted on either outcome.
    replicatorService.removeHalfPairedReplicator(pairingCookie);
  }

  public @RequestMapping(method = RequestMethod.POST, value = "/replicators/{replicatorId}/enter-maintenance-mode")
  @ResponseStatus(HttpStatus.ACCEPTED)
  H4ApiTask<ReplicatorInfo> enterMaintenanceMode(@PathVariable String replicatorId) {
    // Answers 202 with the task created by the job factory; the mode change itself is done by that
    // job, not within this request.
    return jobFactory.enterMaintenanceModeJob(UUIDUtil.fromString(replicatorId, "replicatorId"));
  }

  @RequestMappingVer47Plus(method = RequestMethod.POST, value = "/replicators/{replicatorId}/exit-maintenance-mode")
  @ResponseStatus(HttpStatus.ACCEPTED)
  public H4ApiTask<ReplicatorInfo> exitMaintenanceMode(@PathVariable String replicatorId) {
    // Same asynchronous pattern as entering maintenance mode, used on the Ver47Plus mapping. The
    // synchronous handler below serves the older mapping of the same path.
    return jobFactory.exitMaintenanceModeJob(UUIDUtil.fromString(replicatorId, "replicatorId"));
  }

  @RequestMappingUntilVer46(method = RequestMethod.POST, value = "/replicators/{replicatorId}/exit-maintenance-mode")
  public ReplicatorInfo exitMaintenanceModeV46(@PathVariable String replicatorId) {
    // The id is parsed outside the try, so a bad id fails without posting an event; the variable
    // is also effectively final for the lambdas.
    UUID uuid = UUIDUtil.fromString(replicatorId, "replicatorId");
    try {
      // This mapping works synchronously. The flag is cleared first and the record is read only
      // afterwards, so the returned info is fetched after the change.
      replicatorService.setMaintenanceMode(uuid, false);
      ReplicatorInfo result = replicatorRepo.getByInstanceId(uuid);
      eventsService.postEvent(() -> eventsService.buildExitMaintenanceModeReplicatorEvent(uuid.toString(), result, null));
      return result;
    } catch (Exception e) {
      eventsService.postEvent(() -> eventsService.buildExitMaintenanceModeReplicatorEvent(uuid.toString(), null, e));
      throw e;
    }
  }

  public @H4RequestMapping(method=RequestMethod.POST, value = "/config/replicators/root-password-expired")
  RootPasswordExpired isRootPasswordExpired(@Validated @RequestBody ReplicatorConnectionSettings request){
    // A read-only check that posts no event.
    return replicatorService.isRootPasswordExpired(request);
  }

  @ApiOperation(nickname = "replicator-change-root-password", value = "${replicators.changeReplicatorRootPassword.summary}", notes = "${replicators.changeReplicatorRootPassword.notes}")
  public @H4RequestMapping(method = RequestMethod.POST, value = "/config/replicators/root-password")
  void changeRootPassword(
      @ApiParam(value = "Replicator Appliance connection settings.", example = "${replicator.connection.settings.example}")
      @Validated @RequestBody ReplicatorConnectionSettings request,
      @ApiParam(value = "The current root password of the Replicator Appliance.", example = "mypassword")
      @RequestHeader("Config-Secret") String secret) {
    try {
      // The current root password arrives in the Config-Secret header rather than the body and
      // goes only to the service. Both events are built from the connection settings without it.
      replicatorService.changeRootPassword(request, secret);
      eventsService.postEvent(() -> eventsService.buildChangeRootPasswordReplicatorEvent(request, null));
    } catch (Exception e) {
      eventsService.postEvent(() -> eventsService.buildChangeRootPasswordReplicatorEvent(request, e));
      throw e;
    }
  }

  @ApiOperation(nickname = "set-replicator-ls", value = "${replicators.setReplicatorLookupServiceSso.summary}", notes = "${replicators.setReplicatorLookupServiceSso.notes}")
  public @H4RequestMapping(method = RequestMethod.POST, value = "/config/replicators/lookup-service")
  ConfigureLsResponse setLookupServiceSso(
      @ApiParam(value = "Configure LookupService request.", example = "${configure.ls.request.example}")
      @Validated @RequestBody ConfigureReplicatorLsRequest request) {
    try {
      // Same event-and-rethrow pattern as the other changes. The event gets only the request and
      // the error, not the response.
      ConfigureLsResponse result = replicatorService.changeLookupService(request);
      eventsService.postEvent(() -> eventsService.buildSetLookupServiceReplicatorEvent(request, null));
      return result;
    } catch (Exception e) {
      eventsService.postEvent(() -> eventsService.buildSetLookupServiceReplicatorEvent(request, e));
      throw e;
    }
  }

  @ApiOperation(nickname = "set-local-replicator-ls", value = "${replicators.setLocalReplicatorLookupServiceSso.summary}", notes = "${replicators.setLocalReplicatorLookupServiceSso.notes}")
  public @H4RequestMapping(method = RequestMethod.POST, value = "/config/replicators/local/lookup-service")
  ConfigureLsResponse setLocalReplicatorLookupServiceSso(
      @ApiParam(value = "Configure LookupService request.", example = "${configure.ls.request.example}")
      @Validated @RequestBody ConfigureLsRequest request) {
    // The local lookup-service change delegates directly and posts no event on success or failure.
    return replicatorService.changeLocalReplicatorLookupService(request);
  }

}
