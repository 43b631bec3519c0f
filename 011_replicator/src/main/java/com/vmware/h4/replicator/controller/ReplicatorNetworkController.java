/*
 * Registers the shared network controller for the replicator, supplying the network manager and
 * the replicator's events service; it adds no routes of its own.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.controller.NetworkController;
import com.vmware.h4.replicator.services.EventsService;
import com.vmware.va.net.NetworkManager;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReplicatorNetworkController extends NetworkController {

  public ReplicatorNetworkController(final NetworkManager networkManager,
                                     final EventsService eventsService) {
    super(networkManager, eventsService);
  }
}
