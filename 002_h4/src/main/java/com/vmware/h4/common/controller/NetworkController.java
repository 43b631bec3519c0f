package com.vmware.h4.common.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.event.BaseManagementEventsService;
import com.vmware.va.net.AdapterInfo;
import com.vmware.va.net.ConfigureAdapterRequest;
import com.vmware.va.net.DnsConfig;
import com.vmware.va.net.HostnameInfo;
import com.vmware.va.net.NetworkManager;
import com.vmware.va.net.StaticRoute;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller for network configuration REST API.
 */
public class NetworkController extends H4BaseController {

    private final NetworkManager networkManager;
    private final BaseManagementEventsService eventsService;

	public NetworkController(NetworkManager networkManager,
        BaseManagementEventsService eventsService) {
		this.networkManager = networkManager;
		this.eventsService = eventsService;
	}

    /** Gets hostname configuration. */
	@RequestMapping(value = "/config/network/hostname", method = RequestMethod.GET)
    public HostnameInfo getHostname() {
        return networkManager.getHostname();
    }

    /**
     * Sets hostname.
     *
     * @param hostname New hostname.
     */
    @RequestMapping(value = "/config/network/hostname", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setHostname(@RequestBody HostnameInfo hostname) {
        // Every mutating endpoint follows this pattern: success posts the event with a null error,
        // and failure posts it with the exception and then rethrows it. The rethrow compiles
        // without a throws clause only because nothing in the try block throws a checked
        // exception.
        try {
            networkManager.setHostname(hostname.hostname);
            // The event is passed as a supplier, so the event service decides when to build it. If
            // posting the success event throws, the catch block posts a failure event as well.
            eventsService.postEvent(() -> eventsService.buildSetHostnameEvent(hostname, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildSetHostnameEvent(hostname, e));
            throw e;
        }
    }

    /** Gets DNS configuration. */
	@RequestMapping(value = "/config/network/dns", method = RequestMethod.GET)
    public DnsConfig getDns() {
        return networkManager.getDnsConfig();
    }

    /**
     * Sets global DNS configuration.
     *
     * @param dnsConfig New DNS configuration.
     */
	@RequestMapping(value = "/config/network/dns", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
	public void setDns(@RequestBody DnsConfig dnsConfig) {
        try {
            networkManager.configureDns(dnsConfig);
            eventsService.postEvent(() -> eventsService.buildSetDnsEvent(dnsConfig, null));
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildSetDnsEvent(dnsConfig, e));
            throw e;
        }
	}

	/** Gets all network adapters present on current VA. */
    @RequestMapping(value = "/config/network/nics", method = RequestMethod.GET)
    public List<AdapterInfo> getNics() {
        return networkManager.getNics();
    }

    /**
     * Gets information about a specific network adapter on current VA. This request expects the
     * same {@code nic} parameter as {@link #configureNic} request.
     *
     * @param nic Network adapter identifier.
     */
    @RequestMapping(value = "/config/network/nics/{nic}", method = RequestMethod.GET)
    public AdapterInfo getNic(@PathVariable String nic) {
        // nic is the same adapter identifier that configureNic accepts.
        return networkManager.getNic(nic);
    }

    /**
     * Configures IP settings for specific NIC. Endpoint accepts a network adapter identifier and
     * a {@link ConfigureAdapterRequest} instance as body. The instance is validated and if valid,
     * it is provided to NetworkManager. If successful, the operation returns directly the new NIC
     * information.
     *
     * @param nic Network adapter identifier.
     * @param request New NIC configuration.
     */
    @RequestMapping(value = "/config/network/nics/{nic}", method = RequestMethod.POST)
    public AdapterInfo configureNic(@PathVariable String nic, @RequestBody @Validated
            ConfigureAdapterRequest request) {
        try {
            // @Validated makes Spring reject an invalid body before this method runs, so
            // networkManager only receives validated requests. Such rejections post no event.
            AdapterInfo result = networkManager.configureNic(nic, request);
            eventsService.postEvent(
                    () -> eventsService.buildConfigureNicEvent(nic, request, result, null));
            return result;
        } catch (Exception e) {
            // The result is null in the failure event because configureNic did not return.
            eventsService.postEvent(
                    () -> eventsService.buildConfigureNicEvent(nic, request, null, e));
            throw e;
        }
    }

    /**
     * Gets all static routes for a specific NIC.
     *
     * @param nic Network adapter identifier.
     */
    @H4RequestMapping(value = "/config/network/nics/{nic}/static-routes",
            method = RequestMethod.GET)
    public List<StaticRoute> staticRoutes(@PathVariable String nic) {
        return networkManager.getStaticRoutes(nic);
    }

    /**
     * Adds a static route for a specific NIC.
     *
     * @param nic Network adapter identifier.
     * @param staticRoute New static route.
     */
    @H4RequestMapping(value = "/config/network/nics/{nic}/static-routes",
            method = RequestMethod.POST)
    public List<StaticRoute> addStaticRoutes(@PathVariable String nic,
        @RequestBody StaticRoute staticRoute) {
        try {
            // Returns the NIC's route list after the addition, not just the new route.
            List<StaticRoute> result = networkManager.addStaticRoute(nic, staticRoute);
            eventsService.postEvent(
                () -> eventsService.buildAddStaticRouteEvent(nic, staticRoute, result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() ->
                eventsService.buildAddStaticRouteEvent(nic, staticRoute, null, e));
            throw e;
        }
    }

    /**
     * Deletes a static route for a specific NIC.
     *
     * @param nic Network adapter identifier.
     * @param destination Destination of static route.
     * @param gateway Gateway of static route.
     * @param metric Metric of static route.
     */
    @H4RequestMapping(value = "/config/network/nics/{nic}/static-routes",
            method = RequestMethod.DELETE)
    public List<StaticRoute> deleteStaticRoutes(@PathVariable String nic,
        @RequestParam String destination,
        @RequestParam String gateway,
        @RequestParam int metric) {
        try {
            // The route to remove is rebuilt from the three query parameters. All three are
            // required by default, and a missing or non-numeric metric is rejected by Spring
            // before this method runs.
            List<StaticRoute> result = networkManager.removeStaticRoute(nic,
                new StaticRoute(destination, gateway, metric));
            // The event carries the raw parameters, not the rebuilt StaticRoute.
            eventsService.postEvent(() -> eventsService.buildDeleteStaticRouteEvent(nic,
                destination, gateway, metric, result, null));
            return result;
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildDeleteStaticRouteEvent(nic,
                destination, gateway, metric, null, e));
            throw e;
        }
    }
}
