/*
 * Registers the shared NetworkController as a REST controller here, giving it the NetworkManager
 * and the management events service; it adds no handlers of its own.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.common.controller.NetworkController;
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.va.net.NetworkManager;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class ManagerNetworkController extends NetworkController {

    public ManagerNetworkController(NetworkManager networkManager,
                                    ManagementEventsService eventsService) {
        super(networkManager, eventsService);
    }
}
