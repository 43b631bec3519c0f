/*
 * Checks vCD logins in three ways and returns the resulting user, org and access token as a
 * SessionInfo; it can also mark a batch of peer cookies as valid, invalid or unknown. The
 * access-token and API-token paths acquire a client from one shared VcloudFactory using user
 * settings. Both then pass through getSessionInfo, which rejects the login unless sessionUtil
 * reports the user as an org admin. The username and password path instead uses a JSON client
 * acquired from jsonVcloudConnector. Each authenticate method logs any failure and turns it into
 * NotAuthenticatedException, so callers see no vCD-specific error.
 */
package com.vmware.h4.cloud.session;

import com.vmware.h4.cloud.api.model.session.ApiTokenAuthRequest;
import com.vmware.h4.cloud.api.model.session.CredentialsAuthRequest;
import com.vmware.h4.cloud.api.model.session.JwtAuthRequest;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.api.CredentialsState;
import com.vmware.h4.cloud.peer.api.PeerCookie;
import com.vmware.h4.cloud.peer.api.SessionInfo;
import com.vmware.h4.cloud.security.SessionUtil;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.VcloudSettingsProvider;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.vcloud.api.rest.schema_v1_5.SessionType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.VcloudFactory;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.auth.VcloudApiTokenAuthenticator;
import com.vmware.vcloud.client.exception.VcloudAuthenticationException;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.json.JsonLoginResult;
import com.vmware.vcloud.client.json.JsonVcloudClient;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CredentialsVerificationService {
    private static final Logger log = LoggerFactory.getLogger(CredentialsVerificationService.class);
    /**
     * One factory is shared by every instance and thread, and each call acquires its own client
     * from it.
     */
    private static final VcloudFactory vcloudFactory = new VcloudFactory();

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected VcloudSettingsProvider vcloudSettingsProvider;

    @Autowired
    protected SessionUtil sessionUtil;

    @Autowired
    protected VcloudConnector vcloudConnector;

    @Autowired
    protected JsonVcloudConnector jsonVcloudConnector;

    /**
     * Both callers in this class close the returned client through try-with-resources.
     */
    protected VcloudClient getClient() {
        return vcloudFactory.acquire(vcloudSettingsProvider.userSettings());
    }

    public SessionInfo authenticate(JwtAuthRequest auth) {
        try (VcloudClient client = getClient()) {
            // The session comes from this login, and the access token is then read back from the
            // same client, so both describe the same login.
            SessionType session = client.loginByAccessToken(auth.accessToken, auth.context);
            return getSessionInfo(session, client.getAccessToken());
        } catch (Exception e) {
            log.info("Failed authentication with vCD access token", e);
            throw new NotAuthenticatedException();
        }
    }

    public SessionInfo authenticate(ApiTokenAuthRequest apiTokenAuth) {
        // No explicit login call is made on this path; authentication relies on the API token and
        // org attached as the authenticator of these settings.
        VcloudSettings settings = vcloudSettingsProvider.userSettings()
                .withAuthenticator(new VcloudApiTokenAuthenticator(apiTokenAuth.token, apiTokenAuth.org));

        try (VcloudClient client = vcloudFactory.acquire(settings)) {
            return getSessionInfo(client.getSession(), client.getAccessToken());
        } catch (Exception e) {
            log.info("Failed authentication with vCD access token", e);
            throw new NotAuthenticatedException();
        }
    }

    public SessionInfo authenticate(CredentialsAuthRequest auth) {
        // A username ending in @system in any letter case, e.g. Admin@SYSTEM, is passed to
        // loginJson with the admin flag set; any other name, e.g. alice@acme, is passed without
        // it.
        boolean isAdmin = auth.vcdUsername.toLowerCase().endsWith("@system");
        try (JsonVcloudClient client = jsonVcloudConnector.acquireAdmin()) {
            JsonLoginResult jsonLoginResult = JsonVcloudClient.loginJson(client, auth.vcdUsername, auth.vcdPassword, isAdmin);
            // User and org names come from the JSON session and the access token from the login
            // result; getSessionInfo is not called on this path.
            return new SessionInfo(jsonLoginResult.session.user.name, jsonLoginResult.session.org.name, jsonLoginResult.accessToken);
        } catch (Exception e) {
            log.info("Failed authentication with vCD credentials", e);
            throw new NotAuthenticatedException();
        }
    }

    /**
     * Returns a SessionInfo only if sessionUtil reports the session's user id as an org admin;
     * otherwise it throws NotAuthenticatedException, which the callers' catch blocks log and
     * replace with a new NotAuthenticatedException.
     */
    private SessionInfo getSessionInfo(SessionType session, String accessToken) {
        if (!sessionUtil.isOrgAdmin(session.getUserId())) {
            throw new NotAuthenticatedException();
        }
        return new SessionInfo(session.getUser(), session.getOrg(), accessToken);
    }

    /**
     * Reuses one client for every cookie and records each outcome as a state-tagged copy, so a
     * failing cookie does not stop the loop. Authentication errors and HTTP 403 mean INVALID. Any
     * other status, e.g. 500, or any other exception means UNKNOWN, which leaves validity
     * undecided. Errors from acquiring or closing the client itself escape the method.
     */
    public Set<PeerCookie> bulkVerifyCredentials(Set<PeerCookie> cookies) {
        Set<PeerCookie> checkedCookies = new HashSet<>();

        try (VcloudClient client = getClient()) {
            for (PeerCookie cookie : cookies) {
                PeerCookie statefulCookie;

                try {
                    client.loginByAccessToken(cookie.accessToken, cookie.context);
                    statefulCookie = cookie.withState(CredentialsState.VALID);
                } catch (VcloudAuthenticationException vae) {
                    statefulCookie = cookie.withState(CredentialsState.INVALID);
                    log.debug("Cookie {} is not valid", statefulCookie);
                } catch (VcloudException ve) {
                    if (ve.httpResponseCode == 403) {
                        statefulCookie = cookie.withState(CredentialsState.INVALID);
                        log.debug("Cookie {} is not valid", statefulCookie);
                    } else {
                        statefulCookie = cookie.withState(CredentialsState.UNKNOWN);
                        log.debug("Verification for cookie {} failed with response code {}", statefulCookie, ve.httpResponseCode, ve);
                    }
                } catch (Exception e) {
                    statefulCookie = cookie.withState(CredentialsState.UNKNOWN);
                    log.debug("Verification for cookie {} went wrong", statefulCookie, e);
                }

                // The login result is discarded and only the tagged copy is collected; an empty
                // input yields an empty set.
                checkedCookies.add(statefulCookie);
            }
        }

        return checkedCookies;
    }
}
