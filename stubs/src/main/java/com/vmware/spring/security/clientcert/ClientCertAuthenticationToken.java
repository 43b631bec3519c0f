// Stand-in for the security add-on's ClientCertAuthenticationToken: a request's client certificate, and once
// authenticated, its owner (details) and authorities.
package com.vmware.spring.security.clientcert;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class ClientCertAuthenticationToken<T extends UserDetails> extends AbstractAuthenticationToken {
    private final String principal;
    private final X509Certificate certificate;

    /** Not yet authenticated: only the presented certificate. */
    public ClientCertAuthenticationToken(X509Certificate certificate) {
        super(null);
        this.principal = null;
        this.certificate = certificate;
        setAuthenticated(false);
    }

    public ClientCertAuthenticationToken(String principal, T details,
                                         Collection<? extends GrantedAuthority> authorities,
                                         X509Certificate certificate) {
        super(authorities);
        this.principal = principal;
        this.certificate = certificate;
        setDetails(details);
        super.setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return certificate;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Override
    public String getName() {
        return principal == null ? "" : principal;
    }
}
