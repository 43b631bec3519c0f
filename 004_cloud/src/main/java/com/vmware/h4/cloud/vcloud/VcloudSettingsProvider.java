/*
 * Builds VcloudSettings variants from an injected template and the runtime configuration.
 * vcloudSettings applies the configured base URL and an optional thumbprint-based trust manager.
 * adminSettings adds username and password credentials on top of that. The JSON variants reduce
 * the base URI to host and port, and the admin one also switches to JsonCredentialsAuth. Every
 * variant is derived through with* calls on the template.
 */
package com.vmware.h4.cloud.vcloud;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.util.HashUtil;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.auth.CredentialsAuth;
import com.vmware.vcloud.client.auth.JsonCredentialsAuth;

import java.net.URI;

import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VcloudSettingsProvider {

    @Autowired
    protected VcloudSettings settingsTemplate;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected HashUtil hashUtil;

    /**
     * Returns user settings
     *
     * @return  user settings
     */
    public VcloudSettings userSettings() {
        return vcloudSettings();
    }

    /**
     * Returns admin API credentials-based settings
     *
     * @return  admin API settings
     */
    public VcloudSettings adminSettings() {
        // Username and password are read from runtimeConfig on each call, so each call reflects
        // the current configuration.
        return vcloudSettings().withAuthenticator(new CredentialsAuth(
                runtimeConfig.vcdUsername(), runtimeConfig.vcdPassword()));
    }

    /**
     * Returns user JSON settings
     *
     * @return  user JSON settings
     */
    public VcloudSettings jsonUserSettings() {
        VcloudSettings vcloudSettings = userSettings();
        // The URI is rebuilt from host and port only, so any path in the configured URL is not
        // passed on.
        return vcloudSettings.withBaseURI(
                UriHelper.mkUri(vcloudSettings.baseURI.getHost(), vcloudSettings.baseURI.getPort()));
    }

    /**
     * Returns admin JSON settings
     *
     * @return  admin JSON settings
     */
    public VcloudSettings jsonAdminSettings() {
        VcloudSettings vcloudSettings = adminSettings();
        return jsonAdminSettings(vcloudSettings);
    }

    public VcloudSettings jsonAdminSettings(VcloudSettings vcloudSettings) {
        // Works on any settings passed in. It replaces their authenticator with JSON credentials
        // taken from runtimeConfig and cuts the base URI down to host and port.
        return vcloudSettings.withAuthenticator(new JsonCredentialsAuth(
                runtimeConfig.vcdUsername(), runtimeConfig.vcdPassword(), true))
                .withBaseURI(
                        UriHelper.mkUri(vcloudSettings.baseURI.getHost(), vcloudSettings.baseURI.getPort()));
    }

    public VcloudSettings vcloudSettings() {
        return vcloudSettings(
                runtimeConfig.vcdUrl(),
                runtimeConfig.vcdThumbprint());
    }

    public VcloudSettings vcloudSettings(String uri, String thumbprint) {
        return vcloudSettings(
                UriHelper.mkUri(uri),
                StringUtils.isBlank(thumbprint) ? null : new ShaTrustManager(thumbprint, hashUtil));
    }

    public VcloudSettings vcloudSettings(URI uri, TrustManager trustManager) {
        VcloudSettings settings = settingsTemplate.withBaseURI(uri);
        return settings.withTrustManager(trustManager);
    }
}
