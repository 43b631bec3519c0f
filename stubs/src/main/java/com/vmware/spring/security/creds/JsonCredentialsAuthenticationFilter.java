// Stand-in for the security add-on's JsonCredentialsAuthenticationFilter: takes the JSON login body posted to
// /sessions (LoginRequest, its "type" picks the kind), authenticates it through the providers the service
// configured, and on success opens a session: a new random token is left in the "__session_token" request
// attribute, which the success handler answers in the X-VCAV-Auth header and CustomSecurityRepo keeps.
package com.vmware.spring.security.creds;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationFilter;
import com.vmware.spring.security.creds.token.ReplicationMonitoringToken;
import com.vmware.spring.security.creds.token.SsoCredentialsToken;
import com.vmware.spring.security.creds.token.VcdApiToken;
import com.vmware.spring.security.creds.token.VcCloneToken;
import com.vmware.spring.security.creds.token.VcdCredentialsToken;
import com.vmware.spring.security.creds.token.VcdJwtToken;
import com.vmware.spring.security.saml.CredentialsRequest;
import com.vmware.spring.security.saml.SamlRequest;
import com.vmware.spring.security.saml.SamlSpringToken;
import com.vmware.spring.security.session.CustomSecurityRepo;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

public class JsonCredentialsAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    /** Told about every login attempt: the request token, the result (null on failure) and the failure. */
    @FunctionalInterface
    public interface AuthenticationListener {
        void onAuthentication(Authentication requestToken, Authentication result, Exception error);
    }

    private static final String REQUEST_TOKEN_ATTRIBUTE = JsonCredentialsAuthenticationFilter.class.getName() + ".token";

    protected final RandomUtil randomUtil;
    protected final ObjectMapper mapper;
    protected final AuthenticationListener listener;

    public JsonCredentialsAuthenticationFilter(AuthenticationManager authenticationManager, RandomUtil randomUtil,
                                               ObjectMapper mapper, AuthenticationListener listener) {
        super(CustomSecurityRepo.LOGIN_MATCHER, authenticationManager);
        this.randomUtil = randomUtil;
        this.mapper = mapper;
        this.listener = listener;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {
        LoginRequest login;
        try {
            login = mapper.readValue(request.getInputStream(), LoginRequest.class);
        } catch (IOException e) {
            throw new BadCredentialsException("Malformed login request", e);
        }
        if (login == null) {
            throw new BadCredentialsException("Missing login request");
        }
        Authentication token = toToken(login, request);
        if (token instanceof AbstractAuthenticationToken) {
            ((AbstractAuthenticationToken) token).setDetails(authenticationDetailsSource.buildDetails(request));
        }
        request.setAttribute(REQUEST_TOKEN_ATTRIBUTE, token);
        return getAuthenticationManager().authenticate(token);
    }

    protected Authentication toToken(LoginRequest login, HttpServletRequest request) {
        if (login instanceof LocalOsCredentialsRequest) {
            LocalOsCredentialsRequest r = (LocalOsCredentialsRequest) login;
            return new UsernamePasswordAuthenticationToken(r.username, r.password);
        } else if (login instanceof CredentialsRequest) {
            CredentialsRequest r = (CredentialsRequest) login;
            return new SsoCredentialsToken(r.principal, r.username, r.password);
        } else if (login instanceof SamlRequest) {
            SamlRequest r = (SamlRequest) login;
            return new SamlSpringToken(r.samlToken, r.principal, r.signature);
        } else if (login instanceof VcdCredentialsRequest) {
            VcdCredentialsRequest r = (VcdCredentialsRequest) login;
            return new VcdCredentialsToken(r.username, r.password);
        } else if (login instanceof VcdApiTokenLoginRequest) {
            VcdApiTokenLoginRequest r = (VcdApiTokenLoginRequest) login;
            return new VcdApiToken(r.apiToken, r.org);
        } else if (login instanceof ReplicationMonitoringRequest) {
            X509Certificate[] certs = ClientCertAuthenticationFilter.getCertificates(request);
            return new ReplicationMonitoringToken(certs == null ? null : certs[0]);
        } else if (login instanceof VcdJwtLoginRequest) {
            VcdJwtLoginRequest r = (VcdJwtLoginRequest) login;
            return new VcdJwtToken(r.accessToken, r.context);
        } else if (login instanceof VcCloneTicketLoginRequest) {
            return new VcCloneToken(((VcCloneTicketLoginRequest) login).tickets);
        }
        throw new AuthenticationServiceException("Unsupported login request " + login.getClass().getSimpleName());
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
                                            Authentication authResult) throws IOException, ServletException {
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authResult);
        SecurityContextHolder.setContext(context);
        request.setAttribute(CustomSecurityRepo.SESSION_TOKEN_ATTRIBUTE, randomUtil.randomString());
        notifyListener(request, authResult, null);
        getSuccessHandler().onAuthenticationSuccess(request, response, authResult);
    }

    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
                                              AuthenticationException failed) throws IOException, ServletException {
        SecurityContextHolder.clearContext();
        notifyListener(request, null, failed);
        getFailureHandler().onAuthenticationFailure(request, response, failed);
    }

    private void notifyListener(HttpServletRequest request, Authentication result, Exception error) {
        if (listener == null) {
            return;
        }
        try {
            listener.onAuthentication((Authentication) request.getAttribute(REQUEST_TOKEN_ATTRIBUTE), result, error);
        } catch (RuntimeException e) {
            logger.warn("Login listener failed", e);
        }
    }
}
