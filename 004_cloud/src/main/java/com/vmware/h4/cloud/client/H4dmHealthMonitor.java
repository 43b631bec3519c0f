/*
 * Health-monitor callbacks for Data Mover clients. They log connection, disconnection and errors,
 * and they use diagnostics_about as the liveness probe both right after creation and on every
 * check.
 */
package com.vmware.h4.cloud.client;

import com.vmware.h4dm.client.H4dmClient;
import com.vmware.resource.health.IHealthMonitor;
import com.vmware.rest.client.RestSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H4dmHealthMonitor implements IHealthMonitor<H4dmClient, RestSettings> {
    private static final Logger log = LoggerFactory.getLogger(H4dmHealthMonitor.class);

    @Override
    public void onCreated(H4dmClient resource, RestSettings settings) {
        log.debug("Connected to Data Mover at {}", settings.baseURI);
        // make a request right away to verify the connection
        resource.diagnostics_about();
    }

    @Override
    public void onDisposed(H4dmClient resource, RestSettings settings) {
        log.debug("Disconnected from Data Mover at {}", settings.baseURI);
    }

    /**
     * If the probe throws, the exception leaves check and the closing trace line is not logged.
     */
    @Override
    public void check(H4dmClient resource, RestSettings settings) throws Exception {
        log.trace("Checking connectivity to Data Mover at {}", settings.baseURI);
        // the simplest call to verify the connection
        resource.diagnostics_about();
        log.trace("Finished checking connectivity to Data Mover at {}", settings.baseURI);
    }

    @Override
    public void onError(H4dmClient resource, RestSettings settings, Throwable t) {
        log.warn("Connectivity issue for Data Mover at {}", settings.baseURI, t);
    }
}
