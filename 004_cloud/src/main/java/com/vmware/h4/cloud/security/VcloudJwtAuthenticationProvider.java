/*
 * Authenticates a caller who presents a vCloud Director access token together with a context. It
 * logs in with them and turns the client into a session through SessionUtil.setupVcloudToken for
 * the default site.
 */
package com.vmware.h4.cloud.security;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.rest.client.Authenticator;
import com.vmware.spring.security.creds.token.VcdJwtToken;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.auth.AccessTokenAuth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class VcloudJwtAuthenticationProvider extends C4AuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(VcloudJwtAuthenticationProvider.class);

    @Autowired
    protected VcloudConnector vcloudConnector;
    @Autowired
    protected SessionUtil sessionUtil;

    @Override
    public boolean supports(Class<?> authentication) {
        return VcdJwtToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast relies on supports() accepting only VcdJwtToken.
        final VcdJwtToken token = (VcdJwtToken) authentication;
        // A null or whitespace-only token is rejected before any connection is made.
        if (token.getCredentials() == null || ((String) token.getCredentials()).trim().isEmpty()) {
            throw new BadCredentialsException("Missing access token");
        }

        final String site = defaultVcloudSite();
        log.info("Authenticating vcloud user @ {} via access token in site: {}", token.context, site);
        // token.context goes both into the log line above and into the authenticator, alongside
        // the access token.
        final Authenticator authenticator = new AccessTokenAuth((String) token.getCredentials(), token.context);
        try (VcloudClient client = vcloudConnector.acquire(authenticator)) {
            return sessionUtil.setupVcloudToken(client, site);
        } catch (PermissionDeniedException ex) {
            throw ex;
        } catch (Exception ex) {
            log.debug("Authentication for vCD site {} failed", site, ex);
            throw new NotAuthenticatedException();
        }
    }
}
