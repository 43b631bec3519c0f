/*
 * Static factories that assemble Spring Security filters and their handlers for login with JSON
 * credentials and for client certificate authentication. jsonAuthFilter builds the credentials
 * filter, limits it to the login matcher, and passes it to setupDefaultAuthHandlers. That method
 * installs the success handler and then the shared failure handler. On success the handler writes
 * the session token header and a JSON body of the user name and roles; on failure the handler logs
 * the request and rethrows, so it writes no response itself. The role constants and the Content
 * Security Policy string are shared for use in authorization and response headers elsewhere.
 */
package com.vmware.h4.common.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.common.SessionDetails;
import com.vmware.h4.common.servlet.ServletUtil;
import com.vmware.h4.common.util.VersionUtils;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.clientcert.impersonate.ImpersonatingClientCertFilter;
import com.vmware.spring.security.creds.JsonCredentialsAuthenticationFilter;
import com.vmware.spring.security.session.CustomSecurityRepo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

public class SecurityConfig {
    private static final Logger log = LoggerFactory.getLogger(SecurityConfig.class);
    public static final String ROLE_ADMINISTRATORS = "ADMINISTRATORS";
    /**
     * Spring Security checks roles against authorities with a ROLE_ prefix, so the authority
     * carries it while the role name does not.
     */
    public static final GrantedAuthority ADMINISTRATORS_AUTHORITY = new SimpleGrantedAuthority(
            "ROLE_" + ROLE_ADMINISTRATORS);
    public static final String ROLE_MONITORING_ADMINISTRATORS = "MONITORING_ADMINISTRATORS";
    public static final GrantedAuthority MONITORING_ADMINISTRATORS_AUTHORITY = new SimpleGrantedAuthority(
            "ROLE_" + ROLE_MONITORING_ADMINISTRATORS);
    /**
     * A Content Security Policy header value: nothing is allowed by default, and each directive
     * opens only the listed origins for frames, scripts, connections, images, styles and fonts.
     */
    public static final String DEFAULT_CSP_VALUE = "" +
            "default-src 'none'; " +
            "frame-src https://feedback.esp-staging.vmware-aws.com/ https://feedback.esp.vmware.com/ "
            + "https://lumos.vmware.com/ https://lumos.esp-staging.vmware-aws.com/; " +
            "script-src 'self' https://lumos.esp-staging.vmware-aws.com/ https://lumos.vmware.com/ "
            +
            "https://feedback.esp-staging.vmware-aws.com/ https://feedback.esp.vmware.com/ "
            + "https://lumos.esp.eng.vmware.com/ " +
            "https://apigw.vmware.com; " +
            "connect-src 'self' https://lumos.esp-staging.vmware-aws.com/ https://lumos.vmware.com/ "
            +
            "https://feedback.esp-staging.vmware-aws.com/ https://feedback.esp.vmware.com/ "
            + "https://lumos.esp.eng.vmware.com/ " +
            "https://apigw.vmware.com; " +
            "img-src 'self' data: vcsa.vmware.com; " +
            "style-src 'self' 'unsafe-inline'; " +
            "base-uri 'self'; " +
            "form-action 'self'; " +
            "font-src 'self' data:";

    public static AbstractAuthenticationProcessingFilter jsonAuthFilter(
            AuthenticationManager authenticationManager, RandomUtil randomUtil, ObjectMapper mapper) {
        // Supplies a listener that does nothing, for callers that need no callback on
        // authentication events.
        return jsonAuthFilter(authenticationManager, randomUtil, mapper, (token, auth, exception) -> {
        });
    }

    public static AbstractAuthenticationProcessingFilter jsonAuthFilter(
            AuthenticationManager authenticationManager, RandomUtil randomUtil, ObjectMapper mapper,
            JsonCredentialsAuthenticationFilter.AuthenticationListener authenticationListener) {

        JsonCredentialsAuthenticationFilter filter = new JsonCredentialsAuthenticationFilter(
                authenticationManager, randomUtil, mapper, authenticationListener);
        // Without this matcher the filter would try to authenticate requests at its default path
        // instead of the login requests matched by CustomSecurityRepo.
        filter.setRequiresAuthenticationRequestMatcher(CustomSecurityRepo.LOGIN_MATCHER);

        return setupDefaultAuthHandlers(filter, mapper);
    }

    public static AbstractAuthenticationProcessingFilter setupDefaultFailureHandler(
            AbstractAuthenticationProcessingFilter filter) {
        // Logs the method, client address and port, and URL. Rethrowing the exception leaves the
        // response to whatever handles it further up the filter chain.
        filter.setAuthenticationFailureHandler((request, response, exception) -> {
            log.error("An unauthorized {} request from {} port {} to {} failed. ",
                    request.getMethod(),
                    request.getRemoteAddr(),
                    request.getRemotePort(),
                    ServletUtil.getRequestedUrl(request),
                    exception);
            throw exception;
        });
        return filter;
    }

    public static AbstractAuthenticationProcessingFilter setupDefaultAuthHandlers(
            AbstractAuthenticationProcessingFilter filter, ObjectMapper mapper) {

        // Replaces the base class's redirect behaviour with a JSON response; the failure handler
        // is set after it by the returned call.
        filter.setAuthenticationSuccessHandler(
                new CustomResponseAuthenticationSuccessHandler(mapper));
        return setupDefaultFailureHandler(filter);
    }

    public static class CustomResponseAuthenticationSuccessHandler extends
            SimpleUrlAuthenticationSuccessHandler {
        protected final Function<Authentication, Object> resultFunction;
        protected final ObjectMapper mapper;

        public CustomResponseAuthenticationSuccessHandler(ObjectMapper mapper) {
            // Strips the ROLE_ prefix from each authority, so ROLE_ADMINISTRATORS is reported as
            // ADMINISTRATORS; authorities without the prefix are passed on as they are.
            this(auth -> {
                Collection<? extends GrantedAuthority> authorities = auth.getAuthorities();
                List<String> roles = authorities
                        .stream()
                        .map(Object::toString)
                        .map(m -> m.startsWith("ROLE_") ? m
                                .substring(5) : m)
                        .collect(Collectors.toList());
                return new SessionDetails(auth.getName(), roles);
            }, mapper);
        }

        public CustomResponseAuthenticationSuccessHandler(Function<Authentication, Object> resultFunction,
                ObjectMapper mapper) {
            this.resultFunction = resultFunction;
            this.mapper = mapper;
        }

        public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                Authentication authentication) throws IOException, ServletException {
            // Reads the authentication from the security context rather than from the parameter,
            // so it relies on the context being populated before this handler runs.
            clearAuthenticationAttributes(request);
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            Object sessionDetails = resultFunction.apply(auth);
            response.setContentType(VersionUtils.resolveJsonContentType(request));
            // The token must already be stored in this request attribute; if it is missing, the
            // handler throws after the content type is set but before any header or body is
            // written. The logger used here is the one inherited from the Spring base class.
            Object sessionToken = request.getAttribute("__session_token");
            if (sessionToken == null) {
                logger.error("No api auth token in request attributes!");
                throw new IllegalStateException();
            }
            response.addHeader("X-VCAV-Auth", sessionToken.toString());
            response.addHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
            // Serialising into a buffer first means a serialisation error leaves the response body
            // unwritten instead of half-written.
            ByteArrayOutputStream responseBodyOS = new ByteArrayOutputStream();
            mapper.writeValue(responseBodyOS, sessionDetails);
            responseBodyOS.writeTo(response.getOutputStream());
        }
    }

    public static Filter certFilter(AuthenticationManager authenticationManager) {
        // Only the failure handler is replaced; the success handling of the certificate filter is
        // left as it is.
        return setupDefaultFailureHandler(new ImpersonatingClientCertFilter(authenticationManager));
    }
}
