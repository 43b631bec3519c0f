// Stand-in for the security add-on's ImpersonatingClientCertToken: a client-certificate token that also
// names the principal the caller acts for (sent in the X-VCAV-Auth header next to the certificate).
package com.vmware.spring.security.clientcert.impersonate;

import com.vmware.spring.security.clientcert.ClientCertAuthenticationToken;
import com.vmware.spring.security.clientcert.UserDetails;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public class ImpersonatingClientCertToken extends ClientCertAuthenticationToken<UserDetails> {
    public final String alternativePrincipal;

    public ImpersonatingClientCertToken(X509Certificate certificate, String alternativePrincipal) {
        super(certificate);
        this.alternativePrincipal = alternativePrincipal;
    }

    public ImpersonatingClientCertToken(String principal, String alternativePrincipal, UserDetails details,
                                        Collection<? extends GrantedAuthority> authorities,
                                        X509Certificate certificate) {
        super(principal, details, authorities, certificate);
        this.alternativePrincipal = alternativePrincipal;
    }

    /** The principal acted for, when one was named; else the certificate's owner. */
    @Override
    public Object getPrincipal() {
        return alternativePrincipal != null && isAuthenticated() ? alternativePrincipal : super.getPrincipal();
    }

    @Override
    public String getName() {
        Object principal = getPrincipal();
        return principal == null ? "" : principal.toString();
    }
}
