/*
 * Hands out JSON vCloud Director clients from jsonVcloudFactory and picks their settings from the
 * caller's role. Admin callers get the admin JSON settings. Other callers get user JSON settings
 * carrying an authenticator that the session service supplies for the local site. The
 * version-specific variants apply a requested API version only when vcloudConnector reports it as
 * supported; otherwise the settings keep their own version.
 */
package com.vmware.h4.cloud.vcloud.json;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.session.SessionService;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.VcloudSettingsProvider;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.Authenticator;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.json.JsonVcloudClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JsonVcloudConnector{

    @Autowired
    protected VcloudConnector vcloudConnector;

    @Autowired
    protected VcloudSettingsProvider vcloudSettingsProvider;

    @Autowired
    protected C4SecurityHolder securityHolder;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected SessionService sessionService;

    @Autowired
    protected ResourceFactory<JsonVcloudClient, VcloudSettings> jsonVcloudFactory;

    @Autowired
    protected ResourceFactory<VcloudClient, VcloudSettings> vcloudFactory;

    public JsonVcloudClient acquireAdmin() {
        return jsonVcloudFactory.acquire(vcloudSettingsProvider.jsonAdminSettings());
    }

    /**
     * Admin status is checked first, so admins never need a session authenticator.
     */
    public JsonVcloudClient acquire() {

        if(securityHolder.isAdmin())
            return acquireAdmin();

        // The authenticator is tied to the local site, so the user client acts with the current
        // session's credentials there.
        Authenticator auth = sessionService.getAuthenticator(runtimeConfig.localSite());
        VcloudSettings settings = vcloudSettingsProvider.jsonUserSettings().withAuthenticator(auth);
        return jsonVcloudFactory.acquire(settings);
    }

    private JsonVcloudClient acquireAdminWithVersion(String apiVersion) {
        VcloudSettings jsonAdminSettings = vcloudSettingsProvider.jsonAdminSettings();
        // An unsupported apiVersion is ignored rather than rejected, and the client falls back to
        // the version already in the admin settings.
        if(vcloudConnector.isSupportedVersion(apiVersion)) {
            jsonAdminSettings = jsonAdminSettings.withApiVersion(apiVersion);
        }
        return jsonVcloudFactory.acquire(jsonAdminSettings);
    }

    /**
     * Same role split as acquire, with the supported-version check applied in each branch.
     */
    private JsonVcloudClient acquireSpecificVersion(String apiVersion) {

        if (securityHolder.isAdmin()) {
            return acquireAdminWithVersion(apiVersion);
        }

        Authenticator auth = sessionService.getAuthenticator(runtimeConfig.localSite());
        VcloudSettings userSettings = vcloudSettingsProvider.jsonUserSettings().withAuthenticator(auth);
        if(vcloudConnector.isSupportedVersion(apiVersion)) {
            userSettings = userSettings.withApiVersion(apiVersion);
        }
        return jsonVcloudFactory.acquire(userSettings);
    }
}
