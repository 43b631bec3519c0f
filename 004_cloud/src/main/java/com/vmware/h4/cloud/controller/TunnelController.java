/*
 * Exposes REST endpoints for configuring tunnel services. They register, update and unregister
 * tunnels, read and set the TCP balancer, and list tunnels. They also check route status, manage
 * bandwidth caps for each NIC, and change the root password and lookup service. Most writes go to
 * ConfigService or TrafficShapingService, then post a management event, with the result on success
 * or the exception on failure, and rethrow on failure. Reads of the balancer and the tunnel list
 * come from runtimeConfig's tunnel settings rather than from a service, and route status is
 * started through JobFactory and returned as a task.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.config.ConfigureTunnelLsRequest;
import com.vmware.h4.cloud.api.config.TunnelConnectionSettings;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.configuration.RegisterTunnelServiceRequest;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.service.TunnelService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.api.BandwidthCap;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.api.config.TunnelApiEndpoint;
import com.vmware.h4.common.api.config.TunnelSettings;
import com.vmware.h4.common.api.config.TunnelTcpBalancerInfo;
import com.vmware.h4.common.model.configuration.TunnelServicesResponse;
import com.vmware.h4.common.tunnel.TrafficShapingService;
import com.vmware.va.net.AdapterInfo;
import com.vmware.va.security.RootPasswordExpired;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "tunnels")
@RestController
public class TunnelController extends ControllerBase {

    private static final Logger log = LoggerFactory.getLogger(TunnelController.class);

    /**
     * Handles the root password and lookup service calls.
     */
    @Autowired protected TunnelService tunnelService;
    /**
     * Handles tunnel registration, unregistration and TCP balancer configuration.
     */
    @Autowired protected ConfigService configService;
    @Autowired protected JobFactory jobFactory;
    /**
     * Reads and writes the NIC list and data bandwidth cap of each tunnel.
     */
    @Autowired protected TrafficShapingService trafficShapingService;
    @Autowired protected ManagementEventsService eventsService;

    @ApiOperation(nickname = "register-tunnel", value = "${tunnels.register.summary}", notes = "${tunnels.register.notes}")
    @RequestMapping(method = RequestMethod.POST, value = "/config/tunnels")
    public TunnelApiEndpoint registerTunnelService(@Validated @RequestBody RegisterTunnelServiceRequest settings) {
        try {
            // Passes null as the tunnel id, while updateTunnelService calls the same method with
            // the id from the path. The two calls differ only in that argument and in the tunnel
            // id given to the event.
            final TunnelApiEndpoint result = configService.registerTunnelService(null, settings);
            // The event records the submitted settings together with the returned endpoint; on
            // failure the endpoint slot is null and the exception is passed instead.
            eventsService.postEvent(() -> eventsService.buildRegisterTunnelServiceEvent(null,
                                                                                         settings,
                                                                                         result,
                                                                                         null));
            return result;
        } catch(Exception e) {
            eventsService.postEvent(() -> eventsService.buildRegisterTunnelServiceEvent(null,
                                                                                         settings,
                                                                                         null,
                                                                                         e));
            throw e;
        }
    }

    @RequestMapping(method = RequestMethod.PUT, value = "/config/tunnels/{tunnelId}")
    public TunnelApiEndpoint updateTunnelService(@PathVariable String tunnelId,
                                                 @Validated @RequestBody RegisterTunnelServiceRequest settings) {
        try {
            // The path id is also passed to the event builders, so both success and failure events
            // name the tunnel being updated.
            final TunnelApiEndpoint result = configService.registerTunnelService(tunnelId, settings);
            eventsService.postEvent(() -> eventsService.buildRegisterTunnelServiceEvent(tunnelId,
                                                                                         settings,
                                                                                         result,
                                                                                         null));
            return result;
        } catch(Exception e) {
            eventsService.postEvent(() -> eventsService.buildRegisterTunnelServiceEvent(tunnelId,
                                                                                         settings,
                                                                                         null,
                                                                                         e));
            throw e;
        }
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/config/tunnels/{tunnelId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void unregisterTunnelService(@PathVariable String tunnelId) {
        try {
            // The success event is posted only after unregistration returns; the endpoint answers
            // 204 No Content.
            configService.unregisterTunnelService(tunnelId);
            eventsService.postEvent(() -> eventsService.buildUnregisterTunnelServiceEvent(tunnelId,
                                                                                           null));
        } catch(Exception e) {
            eventsService.postEvent(() -> eventsService.buildUnregisterTunnelServiceEvent(tunnelId,
                                                                                           e));
            throw e;
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/config/tunnels/tcp-balancer")
    public TunnelTcpBalancerInfo getTcpBalancerInfo() {
        // Reads the balancer address and port straight from the runtime tunnel settings, without
        // calling ConfigService.
        TunnelSettings settings = runtimeConfig.tunnelSettings();
        return new TunnelTcpBalancerInfo(settings.tcpBalancerAddress, settings.tcpBalancerPort);
    }


    @RequestMapping(method = RequestMethod.POST, value = "/config/tunnels/tcp-balancer")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setTcpBalancerInfo(@RequestBody TunnelTcpBalancerInfo settings) {
        try {
            // Writes the balancer settings through ConfigService; the event carries the submitted
            // settings, plus the exception on failure.
            configService.configureTunnelTcpBalancer(settings);
            eventsService.postEvent(() -> eventsService.buildConfigureTunnelTcpBalancerEvent(settings,
                                                                                             null));
        } catch(Exception e) {
            eventsService.postEvent(() -> eventsService.buildConfigureTunnelTcpBalancerEvent(settings,
                                                                                             e));
            throw e;
        }
    }


    @ApiOperation(nickname = "list-tunnel", value = "${tunnels.list.summary}", notes = "${tunnels.list.notes}")
    @RequestMapping(method = RequestMethod.GET, value = "/config/tunnels")
    public TunnelServicesResponse listTunnelServices() {
        // Wraps the tunnels held in the runtime tunnel settings; no service is called.
        return new TunnelServicesResponse(runtimeConfig.tunnelSettings().tunnels);
    }


    @ApiOperation(value = "Get information about the TLS connectivity to routes configured in the tunnel.", hidden = true)
    @H4RequestMapping(method = RequestMethod.POST, value = "/config/tunnels/{tunnelId}/route-status")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public C4ApiTask<TunnelRoutesInfo> routeStatus(@PathVariable String tunnelId) {
        // Starts the route status check through JobFactory and returns its task at once with 202
        // Accepted; the TunnelRoutesInfo result is carried by that task rather than by this
        // response.
        return jobFactory.routeStatusJob(tunnelId);
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/config/tunnels/{tunnelId}/nics")
    public List<AdapterInfo> tunnelNics(@PathVariable String tunnelId) {
        // Lists the network adapters that TrafficShapingService reports for the tunnel.
        return trafficShapingService.getTunnelNics(tunnelId);
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/config/tunnels/{tunnelId}/traffic-shaping")
    public BandwidthCap getDataBandwidthCap(@PathVariable String tunnelId) {
        // Returns the tunnel's current data bandwidth cap from TrafficShapingService.
        return trafficShapingService.getDataCap(tunnelId);
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/config/tunnels/{tunnelId}/traffic-shaping")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setDataBandwidthCap(@PathVariable String tunnelId, @Validated @RequestBody BandwidthCap request) {
        try {
            // Applies the cap's rate to the named NIC of the tunnel. The event receives only the
            // request, so it does not include the tunnel id.
            trafficShapingService.setDataCap(tunnelId, request.rate, request.nic);
            eventsService.postEvent(() -> eventsService.buildSetDataBandwidthCapEvent(request, null));
        } catch(Exception e) {
            eventsService.postEvent(() -> eventsService.buildSetDataBandwidthCapEvent(request, e));
            throw e;
        }
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/config/tunnels/root-password-expired")
    public RootPasswordExpired isRootPasswordExpired(@Validated @RequestBody TunnelConnectionSettings request) {
        // Asks TunnelService whether the root password is expired for the tunnel described by the
        // body.
        return tunnelService.isRootPasswordExpired(request);
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/config/tunnels/root-password")
    public void changeRootPassword(@Validated @RequestBody TunnelConnectionSettings request, @RequestHeader("Config-Secret") String secret) {
        // The secret comes from the Config-Secret header, which Spring requires, so a request
        // without it is rejected before this method runs. Unlike the other writes here, this one
        // posts no event.
        tunnelService.changeRootPassword(request, secret);
    }

    @H4RequestMapping(method = RequestMethod.POST, value = "/config/tunnels/lookup-service")
    public ConfigureLsResponse setLookupServiceSso(@Validated @RequestBody ConfigureTunnelLsRequest request) {
        // Changes the lookup service configuration through TunnelService and returns its response;
        // no event is posted.
        return tunnelService.changeLookupService(request);
    }
}
