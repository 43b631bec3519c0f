/*
 * Uses the shared network controller, giving it the NetworkManager and this service's
 * EventsService through constructor injection.
 */
package com.vmware.h4.tunnel.controller;

import com.vmware.h4.common.controller.NetworkController;
import com.vmware.h4.tunnel.service.EventsService;
import com.vmware.va.net.NetworkManager;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class TunnelNetworkController extends NetworkController {
    public TunnelNetworkController(NetworkManager networkManager, EventsService eventsService) {
        super(networkManager,eventsService);
    }
}
