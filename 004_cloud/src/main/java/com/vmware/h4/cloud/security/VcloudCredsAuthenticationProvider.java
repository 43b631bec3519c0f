/*
 * Authenticates a username and password directly against vCloud Director. Logins to the System org
 * first go through the source IP check. A fresh client is then built from the user settings with
 * these credentials and turned into a session by SessionUtil.setupVcloudToken for the default
 * site.
 */
package com.vmware.h4.cloud.security;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.VcloudSettingsProvider;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;
import com.vmware.spring.security.creds.token.VcdCredentialsToken;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.VcloudFactory;
import com.vmware.vcloud.client.VcloudSettings;
import com.vmware.vcloud.client.auth.CredentialsAuth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Authentication of a client against vCloud using username and password credentials.
 *
 * NOTE: username is "myuser@System" style (i.e. with org name as suffix after @).
 */
@Component
public class VcloudCredsAuthenticationProvider extends C4AuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(VcloudCredsAuthenticationProvider.class);

    /**
     * One factory is shared by all instances, and clients here come from it rather than from
     * VcloudConnector.
     */
    protected static final VcloudFactory vcloudFactory = new VcloudFactory();

    @Autowired
    protected VcloudConnector vcloudConnector;
    @Autowired
    protected VcloudSettingsProvider vcloudSettingsProvider;
    @Autowired
    protected SessionUtil sessionUtil;
    @Autowired
    protected C4SourceIpAuthorizer sourceIpAuthorizer;

    @Override
    public boolean supports(Class<?> authentication) {
        return VcdCredentialsToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        final VcdCredentialsToken token = (VcdCredentialsToken) authentication;
        // Both values must be non-null and not whitespace-only; the casts assume the token carries
        // strings.
        if (token.getPrincipal() == null || ((String) token.getPrincipal()).trim().isEmpty() ||
                token.getCredentials() == null || ((String) token.getCredentials()).trim().isEmpty()) {
            throw new BadCredentialsException("Missing username or password");
        }
        // Runs before any contact with vCD, and only System-org logins are subject to the source
        // IP check.
        authorizeSystemLogin((String) token.getPrincipal());

        final String site = defaultVcloudSite();
        log.info("Authenticating vcloud user: {} on site: {}", token.getPrincipal(), site);

        // Logout on this authenticator does nothing, while the client's access token is kept in
        // the VcloudToken built below.
        final Authenticator authenticator = new CredentialsAuth((String) token.getPrincipal(), (String) token.getCredentials()) {
            @Override
            public void logout(AbstractRestClient connection) {
                // no need for logout()
            }
        };
        try (VcloudClient client = vcloudFactory.acquire(settings(authenticator))) {
            return sessionUtil.setupVcloudToken(client, site);
        } catch (PermissionDeniedException ex) {
            throw ex;
        } catch (Exception ex) {
            log.debug("Authentication for vCD site {} failed", site, ex);
            throw new NotAuthenticatedException();
        }
    }

    private void authorizeSystemLogin(String vcdUsername) {
        if (isSystemLogin(vcdUsername)) {
            sourceIpAuthorizer.authorize();
        }
    }

    /**
     * This is a case-insensitive suffix match on the trimmed, lowercased name. "admin@System" and
     * "ADMIN@system " both match, while "admin@acme" does not.
     */
    private boolean isSystemLogin(String vcdUsername) {
        // todo: parse system name from configs
        return vcdUsername.trim().toLowerCase().endsWith("@" + "System".toLowerCase());
    }

    /**
     * Takes the user-level settings from VcloudSettingsProvider with this authenticator attached.
     */
    protected VcloudSettings settings(Authenticator authenticator) {
        return vcloudSettingsProvider.userSettings().withAuthenticator(authenticator);
    }
}
