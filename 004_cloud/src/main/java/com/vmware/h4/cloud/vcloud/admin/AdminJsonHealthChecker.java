/*
 * Health monitor callbacks for admin vCloud JSON connections. The check fetches the rights list as
 * a probe and discards the result. Creation, disposal and error callbacks only log, mostly at
 * trace level.
 */
package com.vmware.h4.cloud.vcloud.admin;

import com.vmware.resource.health.IHealthMonitor;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.json.JsonVcloudClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks health of vCloud admin (system) JSON connections
 */
public class AdminJsonHealthChecker implements IHealthMonitor<JsonVcloudClient, VcloudSettings> {
	private static final Logger log = LoggerFactory.getLogger(AdminJsonHealthChecker.class);

	@Override
	public void onCreated(JsonVcloudClient client, VcloudSettings settings) {
		if(log.isTraceEnabled()) {
			log.trace("Successfully created a new admin vCloud connection to {}", settings.baseURI);
		}
	}

	@Override
	public void onDisposed(JsonVcloudClient resource, VcloudSettings settings) {
		log.debug("Disposing admin vCloud connection {}", settings.baseURI);
	}

	@Override
	public void check(JsonVcloudClient resource, VcloudSettings settings) {
		// The result is discarded, and any exception from this call propagates out of check.
		resource.getRights();
		if(log.isTraceEnabled()) {
			log.trace("Admin session is healthy for auth {} at site {}", settings.authenticator, settings.baseURI);
		}
	}

	@Override
	public void onError(JsonVcloudClient resource, VcloudSettings settings, Throwable t) {
		// Connection errors are written only when trace logging is enabled for this class, so they
		// are otherwise silent.
		if(log.isTraceEnabled()) {
			log.trace("Admin session error for {}", settings.baseURI, t);
		}
	}
}
