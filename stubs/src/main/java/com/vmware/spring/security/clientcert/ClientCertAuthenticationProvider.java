// Stand-in for the security add-on's ClientCertAuthenticationProvider: authenticates a client certificate
// by finding its owner in a ClientCertRepo. Unknown certificates are left to the next provider.
package com.vmware.spring.security.clientcert;

import com.vmware.spring.security.SecurityConst;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class ClientCertAuthenticationProvider implements AuthenticationProvider {
    protected final ClientCertRepo certRepo;

    public ClientCertAuthenticationProvider(ClientCertRepo certRepo) {
        this.certRepo = certRepo;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        X509Certificate cert = (X509Certificate) authentication.getCredentials();
        if (cert == null) {
            return null;
        }
        UserDetails details = certRepo.find(cert);
        if (details == null) {
            return null;
        }
        return new ClientCertAuthenticationToken<>(details.getPrincipal(), details, authorities(details), cert);
    }

    /** Authorities of a known certificate's owner; by default only the EVERYONE role. */
    protected Collection<? extends GrantedAuthority> authorities(UserDetails principal) {
        return Collections.singletonList(SecurityConst.EVERYONE_AUTHORITY);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return ClientCertAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
