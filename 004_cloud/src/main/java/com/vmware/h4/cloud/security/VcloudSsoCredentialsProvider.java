/*
 * Adds the vCD admin session step to the inherited SSO credentials authentication. The constructor
 * hands every collaborator except SessionUtil to the superclass. The authenticated result then
 * goes through SessionUtil.setupAdminVcloudToken, which demands an admin authority and may attach
 * a system-level vCD token.
 */
package com.vmware.h4.cloud.security;

import com.vmware.spring.security.CertProvider;
import com.vmware.spring.security.PrivateKeyProvider;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.SsoInfoProvider;
import com.vmware.spring.security.creds.SsoCredentialsAuthenticationProvider;
import com.vmware.spring.security.creds.SsoGroupAuthorityProvider;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class VcloudSsoCredentialsProvider extends SsoCredentialsAuthenticationProvider {

    protected final SessionUtil sessionUtil;

    public VcloudSsoCredentialsProvider(SourceIpAuthorizer sourceIpAuthorizer,
                                           SessionUtil sessionUtil,
                                           SsoInfoProvider ssoInfoProvider,
                                           PrivateKeyProvider privateKeyProvider,
                                           CertProvider certProvider,
                                           Supplier<Optional<String>> overridePrincipal,
                                           SsoGroupAuthorityProvider authorityProvider)
    {
        // overridePrincipal and authorityProvider are passed through unchanged; this class keeps
        // only sessionUtil.
        super(sourceIpAuthorizer, ssoInfoProvider, privateKeyProvider, certProvider, overridePrincipal, authorityProvider);
        this.sessionUtil = sessionUtil;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // If the admin connection to vCD is unavailable, the authentication is still returned,
        // just without system details.
        return sessionUtil.setupAdminVcloudToken(super.authenticate(authentication));
    }
}
