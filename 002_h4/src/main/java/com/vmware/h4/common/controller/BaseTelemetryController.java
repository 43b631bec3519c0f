/*
 * Reads and updates telemetry settings through BaseTelemetryService. An update posts a management
 * event with the submitted settings and either the resulting settings or the exception, which is
 * then rethrown. Reading posts nothing.
 */
package com.vmware.h4.common.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.TelemetrySetup;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.h4.common.telemetry.BaseTelemetryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;

public class BaseTelemetryController extends H4BaseController {

    @Autowired
    protected BaseTelemetryService telemetryService;

    @Autowired
    protected BaseManagementEventsService eventsService;

    @H4RequestMapping(method = RequestMethod.POST, value = "/config/telemetry")
    public TelemetrySetup setupTelemetry(@Validated @RequestBody TelemetrySetup settings) {
        // On success the event gets the submitted settings, the service result and a null error;
        // on failure it gets a null result and the exception.
        try {
            TelemetrySetup result = telemetryService.setupTelemetry(settings);
            eventsService.postEvent(() -> eventsService.buildConfigTelemetryEvent(settings, result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildConfigTelemetryEvent(settings, null, e));
            throw e;
        }
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/config/telemetry")
    public TelemetrySetup getTelemetrySetup() {
        return telemetryService.getTelemetrySetup();
    }
}
