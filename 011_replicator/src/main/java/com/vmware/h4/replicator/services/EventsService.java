/*
 * Makes the no-op management events implementation a Spring service, built from the RuntimeConfig
 * passed to the constructor.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.common.event.NoOpManagementEventsService;
import com.vmware.h4.replicator.config.RuntimeConfig;

import org.springframework.stereotype.Service;

/**
 * No-op management events service used in replicator components.
 */
@Service
public class EventsService extends NoOpManagementEventsService {

   public EventsService(RuntimeConfig runtimeConfig) {
      super(runtimeConfig);
   }
}
