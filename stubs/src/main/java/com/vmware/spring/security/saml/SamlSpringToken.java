// Stand-in for the security add-on's SAML login token: the SSO SAML token, the principal acted for and the
// signature of the token by the caller's private key; once authenticated, the user and authorities.
package com.vmware.spring.security.saml;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class SamlSpringToken extends AbstractAuthenticationToken {
    public final String samlToken;
    public final String signature;
    private final String principal;

    public SamlSpringToken(String samlToken, String principal, String signature) {
        super(null);
        this.samlToken = samlToken;
        this.principal = principal;
        this.signature = signature;
        setAuthenticated(false);
    }

    public SamlSpringToken(String samlToken, String principal, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.samlToken = samlToken;
        this.principal = principal;
        this.signature = null;
        super.setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return samlToken;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
