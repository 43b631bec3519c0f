/*
 * Runs the inherited generic credentials check, then passes the authenticated result to
 * SessionUtil.setupAdminVcloudToken. That call rejects callers without an admin authority and may
 * attach a system-level vCD token as details.
 */
package com.vmware.h4.cloud.security;

import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.creds.generic.CredentialsAuthenticationProvider;
import com.vmware.spring.security.creds.generic.GenericCredentialsAuthenticator;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class VcloudCredentialsProvider extends CredentialsAuthenticationProvider {

    protected final SessionUtil sessionUtil;

    public VcloudCredentialsProvider(SourceIpAuthorizer sourceIpAuthorizer, SessionUtil sessionUtil, GenericCredentialsAuthenticator authenticator) {
        super(sourceIpAuthorizer, authenticator);
        this.sessionUtil = sessionUtil;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The order matters, because the admin role check in SessionUtil needs the authorities
        // produced by the inherited authentication.
        return sessionUtil.setupAdminVcloudToken(super.authenticate(authentication));
    }
}
