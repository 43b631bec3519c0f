// Stand-in for the security add-on's SsoCredentialsAuthenticationProvider: SSO user name and password logins.
// The user is checked by the SSO token service of the configured lookup service, the user's nested SSO groups
// give the authorities. Allowed only from addresses the SourceIpAuthorizer accepts.
package com.vmware.spring.security.creds;

import com.vmware.spring.security.CertProvider;
import com.vmware.spring.security.PrivateKeyProvider;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.SsoInfoProvider;
import com.vmware.spring.security.creds.token.SsoCredentialsToken;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.sso.SsoAdminConnection;
import com.vmware.vlsi.client.sso.SsoAdminServiceAuthenticator;
import com.vmware.vlsi.client.sso.StsService;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class SsoCredentialsAuthenticationProvider implements AuthenticationProvider {
    protected final SourceIpAuthorizer sourceIpAuthorizer;
    protected final SsoInfoProvider ssoInfoProvider;
    protected final PrivateKeyProvider privateKeyProvider;
    protected final CertProvider certProvider;
    protected final Supplier<Optional<String>> overridePrincipal;
    protected final SsoGroupAuthorityProvider authorityProvider;

    public SsoCredentialsAuthenticationProvider(SourceIpAuthorizer sourceIpAuthorizer, SsoInfoProvider ssoInfoProvider,
                                                PrivateKeyProvider privateKeyProvider, CertProvider certProvider,
                                                Supplier<Optional<String>> overridePrincipal,
                                                SsoGroupAuthorityProvider authorityProvider) {
        this.sourceIpAuthorizer = sourceIpAuthorizer;
        this.ssoInfoProvider = ssoInfoProvider;
        this.privateKeyProvider = privateKeyProvider;
        this.certProvider = certProvider;
        this.overridePrincipal = overridePrincipal;
        this.authorityProvider = authorityProvider;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        sourceIpAuthorizer.authorize();
        SsoCredentialsToken request = (SsoCredentialsToken) authentication;
        SsoInfo info = ssoInfoProvider.get();
        if (info == null) {
            throw new AuthenticationServiceException("No lookup service is configured");
        }
        SamlToken token;
        try {
            token = new StsService(info.getStsEndpoint(), info.getStsCerts())
                    .acquireBearer((String) request.getPrincipal(), (String) request.getCredentials());
        } catch (RuntimeException e) {
            throw new BadCredentialsException("SSO login failed for " + request.getPrincipal(), e);
        }
        PrincipalId subject = token.getSubject();
        Group[] groups;
        VlsiSettings ssoSettings = info.getSsoSettings().setAuthenticator(new SsoAdminServiceAuthenticator(null, token));
        try (SsoAdminConnection ssoAdmin = info.getSsoFactory().acquire(ssoSettings)) {
            groups = ssoAdmin.getPrincipalDiscoveryService().findNestedParentGroups(subject);
        } catch (RuntimeException e) {
            throw new AuthenticationServiceException("Unable to read the SSO groups of " + request.getPrincipal(), e);
        }
        if (groups == null) {
            throw new BadCredentialsException("User " + request.getPrincipal() + " doesn't belong to any SSO group");
        }
        Collection<? extends GrantedAuthority> authorities = authorityProvider.apply(groups);
        String user = subject.getName() + "@" + subject.getDomain();
        UsernamePasswordAuthenticationToken result =
                new UsernamePasswordAuthenticationToken(overridePrincipal.get().orElse(user), null, authorities);
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return SsoCredentialsToken.class.isAssignableFrom(authentication);
    }
}
