// Stand-in for the security add-on's ImpersonatingClientCertFilter: the client-certificate filter whose token
// also carries the principal named in the request's On-Behalf-Of header.
package com.vmware.spring.security.clientcert.impersonate;

import com.vmware.spring.security.clientcert.ClientCertAuthenticationFilter;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;

public class ImpersonatingClientCertFilter extends ClientCertAuthenticationFilter {

    public ImpersonatingClientCertFilter(AuthenticationManager authenticationManager) {
        super(authenticationManager);
    }

    @Override
    protected Authentication token(HttpServletRequest request, X509Certificate cert) {
        return new ImpersonatingClientCertToken(cert, request.getHeader("On-Behalf-Of"));
    }
}
