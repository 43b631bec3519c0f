package com.vmware.h4.tunnel.service;

import com.vmware.h4.common.event.NoOpManagementEventsService;
import com.vmware.h4.tunnel.config.RuntimeConfig;

import org.springframework.stereotype.Service;

/**
 * A no-op management events service for the Tunnel service.
 */
@Service
public class EventsService extends NoOpManagementEventsService {

    /**
     * Only forwards RuntimeConfig to the no-op base class.
     */
    public EventsService(RuntimeConfig runtimeConfig) {
        super(runtimeConfig);
    }
}
