/*
 * Serves support-bundle generation for the cloud service on top of the shared
 * SupportBundleController. The constructor passes the shared collaborators plus the lowercased
 * service-type name to the base class. An injected JobFactory builds the asynchronous creation and
 * removal jobs. Both POST endpoints return a running task, not a finished bundle. The caller
 * either lets the server pick a random bundle id or supplies its own.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.SupportBundleRequest;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.controller.SupportBundleController;
import com.vmware.h4.common.diagnostics.SupportBundleRepo;
import com.vmware.h4.common.diagnostics.SupportBundleService;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.task.rest.model.ApiTask;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"diagnostics"})
@RestController
public class CloudSupportBundleController extends SupportBundleController {

    // Injected through the field after construction, so it is still null while the constructor
    // runs; the job methods must not be called from it.
    @Autowired
    protected JobFactory jobFactory;

    public CloudSupportBundleController(SupportBundleRepo supportBundleRepo, SupportBundleService supportBundleService,
                                        RuntimeConfigBase runtimeConfig, H4SecurityHolder securityHolder,
                                        DownloadCookieUtil downloadCookieUtil,
                                        ManagementEventsService eventsService) {
        // ServiceType.CLOUD.name().toLowerCase() yields "cloud", which is passed as the last
        // base-class argument.
        super(supportBundleRepo, supportBundleService, runtimeConfig, securityHolder, downloadCookieUtil, eventsService,
                ServiceType.CLOUD.name().toLowerCase());
    }

    // Builds a creation job when there is no request from the caller: it passes a
    // SupportBundleRequest made from an empty list.
    protected ApiTask<SupportBundleInfo> supportBundleJob(UUID bundleId, String owner) {
        return jobFactory.supportBundleJob(bundleId, owner, new SupportBundleRequest(new ArrayList<>()));
    }

    // Removal is delegated entirely to the job factory, which returns a task with no result value.
    public ApiTask<Void> supportBundleRemovalJob(UUID bundleId) {
        return jobFactory.supportBundleRemovalJob(bundleId);
    }

    // Answers 202 Accepted because the bundle is produced by the returned task. Each call draws a
    // new random UUID as the bundle id, and the owner comes from the inherited getBundleOwner.
    @ApiOperation(nickname = "generate", value = "${supportbundle.generate.summary}", notes = "${supportbundle.generate.notes}")
    @H4RequestMapping(method = RequestMethod.POST, value = "/diagnostics/bundles")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<SupportBundleInfo> generateBundle(@RequestBody @Validated SupportBundleRequest request) {
        return supportBundleJob(UUID.randomUUID(), getBundleOwner(), request);
    }

    // Same as generateBundle, but the caller chooses the bundle id in the path; this method does
    // not check whether that id is already in use.
    @ApiOperation(nickname = "generate-with-id", value = "${supportbundle.generateWithId.summary}",
            notes = "${supportbundle.generateWithId.notes}")
    @H4RequestMapping(method = RequestMethod.POST, value = "/diagnostics/bundles/{bundleId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<SupportBundleInfo> generateBundleWithId(@ApiParam(
            example = "e9aac41e-ebb1-4f91-98c5-c6b4cb77f45c",
            value = "${supportbundle.bundleId}",
            required = true) @PathVariable UUID bundleId,
                                                           @RequestBody @Validated SupportBundleRequest request) {
        return supportBundleJob(bundleId, getBundleOwner(), request);
    }

    // Shared by both POST endpoints; the validated request is forwarded to the job factory as is.
    protected ApiTask<SupportBundleInfo> supportBundleJob(UUID bundleId, String owner,
                                                          SupportBundleRequest request) {
        return jobFactory.supportBundleJob(bundleId, owner, request);
    }
}
