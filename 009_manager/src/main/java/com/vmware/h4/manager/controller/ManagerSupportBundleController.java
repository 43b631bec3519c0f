/*
 * Handles diagnostic bundle requests for the manager. Each request becomes a job from JobFactory,
 * and its task is returned so the caller can track it. The repository, service, runtime config,
 * security holder, download cookie helper and events service go to SupportBundleController
 * together with the label "mgr", while the job factory is field-injected after construction. The
 * two POST endpoints differ only in where the bundle ID comes from, a fresh random UUID or the
 * path. Both take the owner from getBundleOwner and pass into the three-argument supportBundleJob.
 * The two-argument form builds its own request with an empty content list.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.controller.SupportBundleController;
import com.vmware.h4.common.diagnostics.SupportBundleRepo;
import com.vmware.h4.common.diagnostics.SupportBundleService;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.manager.api.model.SupportBundleRequest;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.task.rest.model.ApiTask;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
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
 * Diagnostics REST controller.
 */
@Api(tags = "diagnostics")
@RestController
public class ManagerSupportBundleController extends SupportBundleController {
  /**
   * Field-injected by Spring after the constructor runs, so it is still null inside the
   * constructor and may only be used from request-handling methods.
   */
  @Autowired
  protected JobFactory jobFactory;

  public ManagerSupportBundleController(
      SupportBundleRepo supportBundleRepo, SupportBundleService supportBundleService,
      RuntimeConfigBase runtimeConfig, H4SecurityHolder securityHolder,
      DownloadCookieUtil downloadCookieUtil, ManagementEventsService eventsService) {
    super(supportBundleRepo, supportBundleService, runtimeConfig, securityHolder,
        downloadCookieUtil, eventsService, "mgr");
  }


  /**
   * Builds a bundle job without a caller-supplied request by passing a SupportBundleRequest whose
   * list is empty.
   */
  protected ApiTask<SupportBundleInfo> supportBundleJob(UUID bundleId, String owner) {
    return jobFactory.supportBundleJob(bundleId, owner,
        // default bundle contents
        new SupportBundleRequest(Collections.emptyList()));
  }

  /**
   * Hands bundle deletion to JobFactory; the returned task carries no result value.
   */
  public ApiTask<Void> supportBundleRemovalJob(UUID bundleId) {
    return jobFactory.supportBundleRemovalJob(bundleId);
  }

  /**
   * Generate diagnostic bundle with an auto-generated ID.
   *
   * @param request diagnostic bundle request
   * @return a task to track the operation
   */
  @ApiOperation(
      nickname = "generate",
      value = "${supportbundle.generate.summary}",
      notes = "${supportbundle.generate.notes}")
  @H4RequestMapping(method = RequestMethod.POST, value = "/diagnostics/bundles")
  @ResponseStatus(HttpStatus.ACCEPTED)
  public ApiTask<SupportBundleInfo> generateBundle(
      @RequestBody @Validated SupportBundleRequest request) {
    // A new random UUID is drawn on every call, so sending the same POST twice starts two jobs
    // with different bundle IDs.
    return supportBundleJob(UUID.randomUUID(), getBundleOwner(), request);
  }

  /**
   * Generate diagnostic bundle with a specific ID.
   *
   * @param bundleId bundle ID
   * @param request diagnostic bundle request
   * @return a task to track the operation
   */
  @ApiOperation(
      nickname = "generate-with-id",
      value = "${supportbundle.generateWithId.summary}",
      notes = "${supportbundle.generateWithId.notes}")
  @H4RequestMapping(method = RequestMethod.POST, value = "/diagnostics/bundles/{bundleId}")
  @ResponseStatus(HttpStatus.ACCEPTED)
  public ApiTask<SupportBundleInfo> generateBundleWithId(
      @ApiParam(
          value = "${supportbundle.bundleId}",
          required = true,
          example = "e9aac41e-ebb1-4f91-98c5-c6b4cb77f45c")
      @PathVariable UUID bundleId,
      @RequestBody @Validated SupportBundleRequest request) {
    // Here the caller chooses the ID through the path, and the request body is validated by Spring
    // before this line runs.
    return supportBundleJob(bundleId, getBundleOwner(), request);
  }

  /**
   * Both POST endpoints hand off to JobFactory through this one method, so overriding it changes
   * how bundle jobs are built for both.
   */
  protected ApiTask<SupportBundleInfo> supportBundleJob(
      UUID bundleId, String owner, SupportBundleRequest request) {
    return jobFactory.supportBundleJob(bundleId, owner, request);
  }
}
