// Stand-in for the security add-on's entry point: answers an unauthenticated request with 401 and a
// WWW-Authenticate header.
package com.vmware.spring.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class Http401AuthenticationEntryPoint implements AuthenticationEntryPoint {
    private final String headerValue;

    public Http401AuthenticationEntryPoint(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException {
        response.setHeader("WWW-Authenticate", headerValue);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, authException == null ? null : authException.getMessage());
    }
}
