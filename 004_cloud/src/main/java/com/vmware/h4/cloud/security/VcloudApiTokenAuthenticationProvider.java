/*
 * Authenticates a caller who presents a vCloud Director API token. The token and its org are used
 * to log in to vCD, and the resulting client is handed to SessionUtil.setupVcloudToken to build
 * the session for the default site.
 */
package com.vmware.h4.cloud.security;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.rest.client.Authenticator;
import com.vmware.spring.security.creds.token.VcdApiToken;
import com.vmware.spring.security.session.SessionObfuscator;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.auth.VcloudApiTokenAuthenticator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class VcloudApiTokenAuthenticationProvider extends C4AuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(VcloudApiTokenAuthenticationProvider.class);

    @Autowired
    protected VcloudConnector vcloudConnector;
    @Autowired
    protected SessionUtil sessionUtil;

    @Override
    public boolean supports(Class<?> authentication) {
        return VcdApiToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast relies on supports() having admitted only VcdApiToken instances.
        final VcdApiToken vcdApiToken = (VcdApiToken) authentication;
        final String apiToken = (String) vcdApiToken.getCredentials();

        if (StringUtils.isBlank(apiToken))
            throw new BadCredentialsException("Missing API token");

        log.info("Authenticating vcloud user with API token {}", SessionObfuscator.obfuscate(apiToken));
        final Authenticator authenticator = new VcloudApiTokenAuthenticator(apiToken, vcdApiToken.org);
        try (VcloudClient client = vcloudConnector.acquire(authenticator)) {
            return sessionUtil.setupVcloudToken(client, defaultVcloudSite());
        } catch (PermissionDeniedException ex) {
            throw ex;
        } catch (Exception ex) {
            log.debug("Authentication failed", ex);
            throw new NotAuthenticatedException();
        }
    }
}
