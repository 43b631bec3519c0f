/*
 * Lets the inherited SAML provider authenticate the caller. It then requires an admin authority on
 * the result and may attach a system-level vCD token through SessionUtil.setupAdminVcloudToken.
 */
package com.vmware.h4.cloud.security;

import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.SsoInfoProvider;
import com.vmware.spring.security.saml.SamlProvider;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class VcloudSamlProvider extends SamlProvider {

    protected final SessionUtil sessionUtil;

    public VcloudSamlProvider(SourceIpAuthorizer sourceIpAuthorizer, SessionUtil sessionUtil, long nonceTtl, SsoInfoProvider ssoInfoProvider, ScheduledExecutorService scheduler) {
        super(sourceIpAuthorizer, nonceTtl, ssoInfoProvider, scheduler);
        this.sessionUtil = sessionUtil;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // A non-admin result ends in PermissionDeniedException even though the SAML step
        // succeeded.
        return sessionUtil.setupAdminVcloudToken(super.authenticate(authentication));
    }
}
