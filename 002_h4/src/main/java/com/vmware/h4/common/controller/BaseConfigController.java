/*
 * Exposes appliance configuration endpoints as thin wrappers over BaseConfigService: removing and
 * validating the lookup service, changing the root password, checking root password expiry,
 * querying a remote certificate and listing vSphere VC instances. The two state-changing calls,
 * unsetting the lookup service and changing the root password, post a management event with a null
 * error on success. On failure they post the caught exception, which is then rethrown. The expiry
 * check is reachable under two paths declared with different version mapping annotations, and both
 * return the same service result.
 */
package com.vmware.h4.common.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingUntilVer46;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;
import com.vmware.h4.common.api.ChangeRootPasswordRequest;
import com.vmware.h4.common.api.IsConfiguredResponse;
import com.vmware.h4.common.api.QueryCertificateResponse;
import com.vmware.h4.common.api.ValidateEndpointRequest;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.h4.common.service.BaseConfigService;
import com.vmware.h4.replicator.api.ui.VsphereVcInstance;
import com.vmware.va.security.RootPasswordExpired;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(tags = "configs")
public class BaseConfigController extends H4BaseController {

    /**
     * Both are set once by the constructor; eventsService is protected and so reachable from
     * subclasses.
     */
    private final BaseConfigService baseConfigService;
    protected final BaseManagementEventsService eventsService;

    public BaseConfigController(BaseConfigService baseConfigService, BaseManagementEventsService eventsService) {
        this.baseConfigService = baseConfigService;
        this.eventsService = eventsService;
    }

    @H4RequestMapping(method = RequestMethod.DELETE, value = "/config/lookup-service")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unsetLookupService() {
        // The success event is posted only after the service call returns; if the call throws, the
        // failure event carries the exception and that same exception reaches the caller.
        try {
            baseConfigService.unsetLookupService();
            eventsService.postEvent(() -> eventsService.buildUnsetLookupServiceEvent(null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildUnsetLookupServiceEvent(e));
            throw e;
        }
    }

    @ApiOperation(nickname = "change-root-password",
            value = "${config.changeRootPassword.summary}",
            notes = "${config.changeRootPassword.notes}")
    @RequestMapping(method = RequestMethod.POST, value = "/config/root-password")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void changeRootPassword(
            @ApiParam(value = "New password request.", example = "${change.root.password.request.example}")
            @Validated @RequestBody ChangeRootPasswordRequest request,
            @ApiParam(value = "The current password.", example = "mycurrentpassword")
            @RequestHeader("Config-Secret") String secret) {
        // The current password comes from the Config-Secret header and the new one from the
        // validated body; both go to the service in one call, and an event reports the outcome
        // either way.
        try {
            baseConfigService.changeRootPassword(request, secret);
            eventsService.postEvent(() -> eventsService.buildChangeRootPasswordEvent(null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildChangeRootPasswordEvent(e));
            throw e;
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/config/remote-certificate")
    public QueryCertificateResponse getCertificate(@RequestParam String url) {
        // The url query parameter is passed through unchanged; any checking of it is left to the
        // service.
        return baseConfigService.getCertificate(url);
    }

    @ApiOperation(nickname = "config-is-configured",
            value = "${config.is.configured.summary}",
            notes = "${config.is.configured.notes}")
    @RequestMapping(method = RequestMethod.GET, value = "/config/is-configured")
    public IsConfiguredResponse isConfigured() {
        return baseConfigService.isConfigured();
    }

    /**
     * Endpoint for versions up to v4.6; delegates to
     * {@link #isRootPasswordExpired()}.
     */
    @RequestMappingUntilVer46(method = RequestMethod.GET, value = "/appliance/root-password-expired")
    public RootPasswordExpired isRootPasswordExpiredUntilVer46() {
        // Delegates rather than calling the service directly, so both paths return the same
        // result.
        return isRootPasswordExpired();
    }

    @ApiOperation(nickname = "check-root-password-expiration",
            value = "${config.check.root.password.expiration.summary}",
            notes = "${config.check.root.password.expiration.notes}")
    @RequestMappingVer47Plus(method = RequestMethod.GET, value = "/config/root-password-expired")
    public RootPasswordExpired isRootPasswordExpired() {
        return baseConfigService.isRootPasswordExpired();
    }

    @RequestMapping(method = RequestMethod.POST, value = "/config/check-lookup-service")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void validateLookupService(@Validated @RequestBody ValidateEndpointRequest request) {
        // Only validates; no event is posted, and a 204 status is returned when the service call
        // completes without throwing.
        baseConfigService.validateLookupService(request);
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/config/lookup-service/sso-vcs")
    public List<VsphereVcInstance> discoverSsoVcs() {
        // Returns the service's list directly.
        return baseConfigService.discoverSsoVcs();
    }
}
