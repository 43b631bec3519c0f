// Stand-in for the security add-on's ClientCertAuthenticationFilter: authenticates requests that present a
// TLS client certificate and carry no session yet. On success the request goes on as the certificate's
// owner; a certificate no provider knows is treated like none.
package com.vmware.spring.security.clientcert;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

public class ClientCertAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    public static final String CERTIFICATE_ATTRIBUTE = "javax.servlet.request.X509Certificate";

    public ClientCertAuthenticationFilter(AuthenticationManager authenticationManager) {
        super(request -> {
            Authentication current = SecurityContextHolder.getContext().getAuthentication();
            return getCertificates(request) != null && (current == null || !current.isAuthenticated());
        }, authenticationManager);
    }

    /** The client certificate chain of the request, or null when none was presented. */
    public static X509Certificate[] getCertificates(HttpServletRequest request) {
        X509Certificate[] certs = (X509Certificate[]) request.getAttribute(CERTIFICATE_ATTRIBUTE);
        return certs == null || certs.length == 0 ? null : certs;
    }

    protected Authentication token(HttpServletRequest request, X509Certificate cert) {
        return new ClientCertAuthenticationToken<>(cert);
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {
        return getAuthenticationManager().authenticate(token(request, getCertificates(request)[0]));
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        if (!requiresAuthentication(request, response)) {
            chain.doFilter(request, response);
            return;
        }
        Authentication result;
        try {
            result = attemptAuthentication(request, response);
        } catch (ProviderNotFoundException e) {
            // no provider knows this certificate: go on as if none was presented
            chain.doFilter(request, response);
            return;
        } catch (AuthenticationException e) {
            unsuccessfulAuthentication(request, response, e);
            return;
        }
        if (result == null) {
            chain.doFilter(request, response);
            return;
        }
        successfulAuthentication(request, response, chain, result);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
                                            Authentication authResult) throws IOException, ServletException {
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authResult);
        SecurityContextHolder.setContext(context);
        chain.doFilter(request, response);
    }
}
