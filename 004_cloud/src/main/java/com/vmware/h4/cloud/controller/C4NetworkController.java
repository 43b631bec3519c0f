/*
 * Makes the shared network controller a REST controller here, giving it the network manager and
 * this application's management events service.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.common.controller.NetworkController;
import com.vmware.va.net.NetworkManager;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class C4NetworkController extends NetworkController {

    public C4NetworkController(NetworkManager nm, ManagementEventsService eventsService) {
        super(nm, eventsService);
    }
}
