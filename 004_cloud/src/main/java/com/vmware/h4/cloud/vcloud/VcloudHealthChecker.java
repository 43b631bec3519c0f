/*
 * Health-monitor callbacks for pooled vCloud client connections that only log at debug level. The
 * check probes a connection by fetching its current session and timing that call.
 */
package com.vmware.h4.cloud.vcloud;

import com.vmware.resource.health.IHealthMonitor;
import com.vmware.vcloud.api.rest.schema_v1_5.SessionType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.VcloudSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcloudHealthChecker implements IHealthMonitor<VcloudClient, VcloudSettings> {

    private static final Logger log = LoggerFactory.getLogger(VcloudHealthChecker.class);

    @Override
    public void onCreated(VcloudClient resource, VcloudSettings settings) {
        log.debug("Successfully created a new vCloud connection to {}", settings.baseURI);
    }

    @Override
    public void onDisposed(VcloudClient resource, VcloudSettings settings) {
        log.debug("Disposing vCloud connection {}", settings.baseURI);
    }

    @Override
    public void check(VcloudClient resource, VcloudSettings settings) {
        // elapsed first holds the start time and is then overwritten with the difference. A start
        // of 1000 and an end of 1045 give 45 ms.
        long elapsed = System.currentTimeMillis();
        // If getSession throws, the exception leaves check, and no healthy line is logged.
        SessionType session = resource.getSession();
        elapsed = System.currentTimeMillis() - elapsed;

        log.debug("Session is healthy for user {}@{} at {}, the request took {} msec",
                session.getUser(),
                session.getOrg(),
                settings.baseURI,
                elapsed);
    }

    @Override
    public void onError(VcloudClient resource, VcloudSettings settings, Throwable t) {
        // Only the base URI is logged; the throwable itself is not passed to the logger.
        log.debug("Ignoring error for {}", settings.baseURI);
    }
}
