/*
 * Exposes one license endpoint that validates a submitted key and another that reads the current
 * extended license information, both through BaseLicenseService. Validation posts a management
 * event holding the key together with either the result or the exception, which is then rethrown.
 */
package com.vmware.h4.common.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.license.ExtendedLicenseInfo;
import com.vmware.h4.common.api.license.LicenseInfo;
import com.vmware.h4.common.api.license.LicenseKey;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.h4.common.service.BaseLicenseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(tags = "license")
public class BaseLicenseController extends H4BaseController {

    /**
     * Injected into fields rather than through a constructor, so they are set by the container
     * after the object is built.
     */
    @Autowired
    protected BaseLicenseService licenseService;
    @Autowired
    protected BaseManagementEventsService eventsService;

    /**
     * Validates a license key so that the user will have a confirmation for
     * success or failure.
     *
     * @param key the license key to be validated
     * @return the license info for the given key
     */
    @ApiOperation(nickname = "validate-license-key",
            value = "${license.validateLicenseKey.summary}",
            notes = "${license.validateLicenseKey.notes}")
    @H4RequestMapping(method = RequestMethod.POST, value = "/license")
    public LicenseInfo validateLicenseKey(
            @ApiParam(value = "The license key.", example = "${license.key.example}")
            @Validated @RequestBody LicenseKey key) {

        try {
            // On success the event gets the key, the returned info and a null error; on failure it
            // gets the key, a null result and the exception.
            LicenseInfo result = licenseService.validateLicenseKey(key);
            eventsService.postEvent(() -> eventsService.buildConfigLicenseEvent(key, result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildConfigLicenseEvent(key, null, e));
            throw e;
        }
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/license")
    public ExtendedLicenseInfo getLicenseInfo() {
        // Read-only; no event is posted.
        return licenseService.getExtendedLicenseInfo();
    }
}
