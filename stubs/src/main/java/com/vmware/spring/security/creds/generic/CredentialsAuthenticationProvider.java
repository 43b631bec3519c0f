// Stand-in for the security add-on's CredentialsAuthenticationProvider: user name and password logins
// (UsernamePasswordAuthenticationToken), allowed only from addresses the SourceIpAuthorizer accepts, checked
// by a GenericCredentialsAuthenticator.
package com.vmware.spring.security.creds.generic;

import com.vmware.spring.security.SourceIpAuthorizer;

import java.util.Collection;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class CredentialsAuthenticationProvider implements AuthenticationProvider {
    protected final SourceIpAuthorizer sourceIpAuthorizer;
    protected final GenericCredentialsAuthenticator authenticator;

    public CredentialsAuthenticationProvider(SourceIpAuthorizer sourceIpAuthorizer,
                                             GenericCredentialsAuthenticator authenticator) {
        this.sourceIpAuthorizer = sourceIpAuthorizer;
        this.authenticator = authenticator;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        sourceIpAuthorizer.authorize();
        String username = authentication.getName();
        Object credentials = authentication.getCredentials();
        Collection<? extends GrantedAuthority> authorities =
                authenticator.authenticate(username, credentials == null ? null : credentials.toString());
        UsernamePasswordAuthenticationToken result =
                new UsernamePasswordAuthenticationToken(username, null, authorities);
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
