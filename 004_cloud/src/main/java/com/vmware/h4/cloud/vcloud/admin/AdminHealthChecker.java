/*
 * Health monitor callbacks for admin (system) vCloud XML connections. On creation the callback
 * fetches the session and then has the UI plugin installer set up CORS on the client. Each check
 * fetches the session again, so any exception from that call leaves check. Disposal and errors are
 * only logged.
 */
package com.vmware.h4.cloud.vcloud.admin;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.service.VcloudUiPluginInstaller;
import com.vmware.resource.health.IHealthMonitor;
import com.vmware.vcloud.api.rest.schema_v1_5.SessionType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.VcloudSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks health of vCloud admin (system) connections
 */
public class AdminHealthChecker implements IHealthMonitor<VcloudClient, VcloudSettings> {
	private static final Logger log = LoggerFactory.getLogger(AdminHealthChecker.class);

	protected final RuntimeConfig runtimeConfig;
	protected final VcloudUiPluginInstaller vcloudUiPluginInstaller;

	/**
	 * Both collaborators are stored as given, and only the installer is used in the callbacks
	 * shown.
	 */
	public AdminHealthChecker(RuntimeConfig runtimeConfig, VcloudUiPluginInstaller vcloudUiPluginInstaller) {
		this.runtimeConfig = runtimeConfig;
		this.vcloudUiPluginInstaller = vcloudUiPluginInstaller;
	}

	@Override
	public void onCreated(VcloudClient client, VcloudSettings settings) {
		log.debug("Successfully created a new admin vCloud connection to {}", settings.baseURI);
		// The session result is not used; the call runs before setupCors on every new connection.
		client.getSession();
		vcloudUiPluginInstaller.setupCors(client);
	}

	@Override
	public void onDisposed(VcloudClient resource, VcloudSettings settings) {
		log.debug("Disposing admin vCloud connection {}", settings.baseURI);
	}

	@Override
	public void check(VcloudClient resource, VcloudSettings settings) {
		// The session is fetched whatever the log level, because this call is the actual health
		// probe.
		SessionType session = resource.getSession();
		// The guard keeps user and org from being read just to build a debug message.
		if(log.isDebugEnabled()) {
			log.debug("Admin session is healthy for user {}@{} at site {}", session.getUser(), session.getOrg(), settings.baseURI);
		}
	}

	@Override
	public void onError(VcloudClient resource, VcloudSettings settings, Throwable t) {
		log.warn("Admin session error for {}", settings.baseURI, t);
	}
}
