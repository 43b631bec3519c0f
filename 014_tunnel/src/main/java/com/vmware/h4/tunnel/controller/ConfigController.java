/*
 * Serves the tunnel's configuration REST endpoints. Each handler passes straight through to
 * ConfigService and returns its result unchanged. The same service instance, together with
 * EventsService, also goes to the base controller.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.api.ConfigResponse;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.controller.BaseConfigController;
import com.vmware.h4.tunnel.service.ConfigService;
import com.vmware.h4.tunnel.service.EventsService;
import com.vmware.tnexus.client.model.config.EndpointConfiguration;
import com.vmware.tnexus.client.model.config.EndpointsInfo;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigController extends BaseConfigController {
    private ConfigService configService;

    /**
     * Spring injects both beans through this constructor. The service is kept in the private field
     * as well as in the superclass because the four handlers here call it directly.
     */
    public ConfigController(ConfigService configService, EventsService eventsService) {
        super(configService, eventsService);
        this.configService = configService;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/config")
    public ConfigResponse getConfig() {
        return configService.getConfig();
    }

    @RequestMapping(method = RequestMethod.GET, value = "/config/endpoints")
    public EndpointsInfo getEndpointConfig() {
        return configService.getEndpoints();
    }

    @RequestMapping(method = RequestMethod.POST, value = "/config/endpoints")
    public EndpointsInfo updateEndpointConfig(@Validated @RequestBody EndpointConfiguration endpointConfiguration) {
        return configService.updateEndpoints(endpointConfiguration);
    }

    /**
     * Validation applies here in the same way before the lookup service request reaches the
     * service.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/config/lookup-service")
    public ConfigureLsResponse setLookupServiceSso(@Validated @RequestBody ConfigureLsRequest request) {
        return configService.setLookupServiceSso(request);
    }


}
