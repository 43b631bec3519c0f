package com.vmware.h4.cloud.vcloud;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.session.SessionService;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.Authenticator;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.auth.CredentialsAuth;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * API connectivity to the local vcloud director instance. Handles client pooling and reconnects.
 */
@Service
public class VcloudConnector {
	private static final Logger log = LoggerFactory.getLogger(VcloudConnector.class);

	@Autowired
	protected ResourceFactory<VcloudClient, VcloudSettings> vcloudFactory;

	@Autowired
    protected ResourceFactory<VcloudClient, VcloudSettings> adminVcloudFactory;

	@Autowired
	protected C4SecurityHolder securityHolder;

	@Autowired
	protected SessionService sessionService;

	@Autowired
	protected VcloudSettingsProvider settingsProvider;

	@Autowired
    protected RuntimeConfig runtimeConfig;

	@Autowired
	@Qualifier("healthCheckScheduler")
	protected ScheduledExecutorService scheduler;

	/**
	 * Admins always get a client with admin credentials. Other users get a pooled client
	 * authenticated with their session for the local site.
	 */
	public VcloudClient acquire() {
		String localSite = runtimeConfig.localSite();

		if(securityHolder.isAdmin()) {
			return acquireAdmin();
		}

		Authenticator auth = sessionService.getAuthenticator(localSite);
		VcloudSettings userSettings = settingsProvider.userSettings().withAuthenticator(auth);
		return vcloudFactory.acquire(userSettings);
	}

    public VcloudClient acquireWithVersion(String apiVersion) {
        String localSite = runtimeConfig.localSite();

        if(securityHolder.isAdmin()) {
            return acquireAdminWithVersion(apiVersion);
        }

        Authenticator auth = sessionService.getAuthenticator(localSite);
        VcloudSettings userSettings = settingsProvider.userSettings().withAuthenticator(auth);
        // An unsupported API version is ignored and the settings' default version is used. Each
        // check acquires an extra admin client.
        if (isSupportedVersion(apiVersion)) {
            userSettings = userSettings.withApiVersion(apiVersion);
        }
        return vcloudFactory.acquire(userSettings);
    }


	/**
	 * Uses user settings with the given authenticator in place of the caller's session.
	 */
	public VcloudClient acquire(Authenticator authenticator) {
		return vcloudFactory.acquire(settingsProvider.userSettings().withAuthenticator(authenticator));
	}

	/**
	 * Acquires a vcloud director client based on the local site admin session data. Do not use this method to call into org or
	 * user specific APIs - uses admin credentials.
	 *
	 * @return acquired vcloud director client
	 */
	public VcloudClient acquireAdmin() {
		// Admin pool with the configured admin authenticator.
		return acquireAdmin(settingsProvider.adminSettings().authenticator);
	}

    public VcloudClient acquireAdmin(long acquisitionTimeout) {
        // Waits at most acquisitionTimeout for a pooled admin client. Requires adminVcloudFactory
        // to be a CachedResourceFactory, since only that type takes a timeout.
        return ((CachedResourceFactory<VcloudClient, VcloudSettings>)this.adminVcloudFactory).acquire(settingsProvider.adminSettings(), acquisitionTimeout);
    }

    public VcloudClient acquireAdminWithVersion(String apiVersion) {
        VcloudSettings settings = settingsProvider.adminSettings();
        if (isSupportedVersion(apiVersion)) {
            settings = settings.withApiVersion(apiVersion);
        }

        // Goes through vcloudFactory rather than adminVcloudFactory, still using the admin
        // credentials from the settings.
        return acquireAdmin(settings.authenticator, settings, this.vcloudFactory);
    }

    /**
     * The check uses an admin client from the user pool, and try-with-resources releases it before
     * returning.
     */
    public boolean isSupportedVersion(String apiVersion) {
        VcloudSettings settings = settingsProvider.adminSettings();

        try (VcloudClient vcd = vcloudFactory.acquire(settings)) {
            return vcd.isVersionSupported(apiVersion);
        }
    }

	/**
	 * Acquires a vcloud director client with the given authenticator and the admin settings. Do not use this method to call into org or
	 * user specific APIs - uses admin credentials.
	 *
	 * @return acquired vcloud director client
	 */
	public VcloudClient acquireAdmin(Authenticator auth) {
		return acquireAdmin(auth, adminVcloudFactory);
	}

	/**
	 * Special-case method for acquiring vcloud admin clients. Do not use this method to call into org or
	 * user specific APIs - uses admin credentials.
	 *
	 * @return acquired vcloud director client
	 */
	public VcloudClient acquireAdmin(String username, String password, ResourceFactory<VcloudClient, VcloudSettings> vcloudFactory) {
		// Builds a credentials authenticator from the given name and password and combines it with
		// the admin settings on the given factory.
		CredentialsAuth auth = new CredentialsAuth(username, password);
		return acquireAdmin(auth, vcloudFactory);
	}

	public VcloudClient acquireAdmin(Authenticator auth, ResourceFactory<VcloudClient, VcloudSettings> vcloudFactory) {
		return acquireAdmin(auth, settingsProvider.adminSettings(), vcloudFactory);
	}

	public VcloudClient acquireAdmin(Authenticator auth, VcloudSettings settings, ResourceFactory<VcloudClient, VcloudSettings> vcloudFactory) {
		return vcloudFactory.acquire(settings.withAuthenticator(auth));
	}

	/**
	 * Only acquires and closes an admin client to bring the connection up. It does nothing until
	 * the local site, the vCD URL and the gateway are all configured.
	 */
	protected void connectOfflineVcd() {
		// we should bail if local site is not yet set up (no vcloud connection should be made in such circumstances)
		if (!runtimeConfig.isLocalSiteConfigured()) return;
		// ignore if the vcloud connection for local site hasn't been configured yet
        if (StringUtils.isBlank(runtimeConfig.vcdUrl()) || runtimeConfig.lsGateway() == null) return;

		// Everything is caught because an exception escaping a scheduleAtFixedRate task cancels
		// all later runs.
		try {
			VcloudClient client = acquireAdmin();
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
			log.warn("Could not establish local vCD system connection", e);
		}
	}

	// Periodically (every 30 seconds, starting right away) tries to establish the local admin vcloud director session.
	@EventListener(ContextRefreshedEvent.class)
	public void connectAdmin() {
		// Runs on the health-check scheduler. A run that has not finished delays the next one
		// instead of overlapping it.
		scheduler.scheduleAtFixedRate(this::connectOfflineVcd, 0, 30000, TimeUnit.MILLISECONDS);
	}
}
