package com.vmware.h4.common.controller;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.spring.security.session.SessionObfuscator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.servlet.error.ErrorController;

/**
 * Servlet-specific error handling. Error responses forwarded by the
 * servlet container are logged and converted to an API error here.
 */
public class BaseErrorController implements ErrorController {
    private static final Logger log = LoggerFactory.getLogger(BaseErrorController.class);

    protected final ApiErrorProvider apiErrorProvider;
    protected final SecurityHolder securityHolder;

    public BaseErrorController(ApiErrorProvider apiErrorProvider, SecurityHolder securityHolder) {
        this.apiErrorProvider = apiErrorProvider;
        this.securityHolder = securityHolder;
    }

    protected ApiError error(HttpServletRequest request, HttpServletResponse response) {
        // Logs before the status is defaulted, so a missing status is recorded as null. The URI
        // comes from the error attribute because, on an error dispatch, the request path is the
        // error page.
        log.error("A {} {} request from {} (session = {}, principal = {}) failed with {} {}",
                request.getMethod(), request.getAttribute("javax.servlet.error.request_uri"),
                request.getRemoteAddr(), getSessionId(request), getPrincipal(),
                request.getAttribute("javax.servlet.error.message"),
                request.getAttribute("javax.servlet.error.status_code"));

        // The servlet container stores this attribute as an Integer. It is absent when the
        // controller is reached without an error dispatch.
        Integer statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
        if (statusCode == null) {
            // default to 500 if not present in the request
            statusCode = 500;
        }

        // The response status and the converted API error use the same code, so they always agree.
        response.setStatus(statusCode);
        return apiErrorProvider.convertHttpStatusCode(statusCode);
    }

    /**
     * Obfuscates the session ID if present in the request.
     *
     * @param request servlet request
     * @return obfuscated session ID or null
     */
    protected String getSessionId(HttpServletRequest request) {
        String sessionId = request.getHeader("X-VCAV-Auth");
        if (sessionId != null) {
            sessionId = SessionObfuscator.obfuscate(sessionId);
        }

        return sessionId;
    }

    protected String getPrincipal() {
        // Any failure yields null, so building the log line never raises a second error inside
        // error handling.
        try {
            return securityHolder.getPrincipal();
        } catch (Exception e) {
            // no principal available for this request
            return null;
        }
    }
}
