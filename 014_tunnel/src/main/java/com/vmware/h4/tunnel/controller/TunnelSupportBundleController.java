/*
 * Adds support bundle endpoints for the tunnel on top of the shared controller. The base class
 * receives the repository, service, runtime config, security holder, cookie utility, events
 * service and the service name. Each generation request becomes a JobFactory job for either a
 * fresh or a caller-chosen bundle id, owned by the current bundle owner.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.controller.SupportBundleController;
import com.vmware.h4.common.diagnostics.SupportBundleRepo;
import com.vmware.h4.common.diagnostics.SupportBundleService;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.tunnel.config.JobFactory;
import com.vmware.h4.tunnel.service.EventsService;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TunnelSupportBundleController extends SupportBundleController {
    /**
     * Field injection happens after construction, so this field is still null while the base
     * constructor runs. Only the request-time methods use it.
     */
    @Autowired
    protected JobFactory jobFactory;

    public TunnelSupportBundleController(SupportBundleRepo supportBundleRepo, SupportBundleService supportBundleService,
                                         RuntimeConfigBase runtimeConfig, H4SecurityHolder securityHolder,
                                         DownloadCookieUtil downloadCookieUtil, EventsService eventsService) {
        // ServiceType.TUNNEL.name() gives "TUNNEL", which is lowercased to "tunnel" before it
        // reaches the base class.
        super(supportBundleRepo, supportBundleService, runtimeConfig, securityHolder, downloadCookieUtil, eventsService,
                ServiceType.TUNNEL.name().toLowerCase());
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/diagnostics/bundles")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<SupportBundleInfo> generate() {
        // A new random UUID is made on every call, so two POSTs start two jobs with different
        // bundle ids.
        return supportBundleJob(UUID.randomUUID(), getBundleOwner());
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/diagnostics/bundles/{bundleId}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<SupportBundleInfo> generateWithId(@PathVariable UUID bundleId) {
        // The id comes from the path, and Spring converts it to a UUID. A value that is not a UUID
        // fails conversion before this method runs.
        return supportBundleJob(bundleId, getBundleOwner());
    }

    /**
     * Both generate methods go through this method, so the job is always created by JobFactory
     * with the given id and owner.
     */
    protected ApiTask<SupportBundleInfo> supportBundleJob(UUID bundleId, String owner) {
        return jobFactory.supportBundleJob(bundleId, owner);
    }

    /**
     * This method is public but has no mapping in this class. It only builds a removal job for the
     * given id.
     */
    public ApiTask<Void> supportBundleRemovalJob(UUID bundleId) {
        return jobFactory.supportBundleRemovalJob(bundleId);
    }
}
