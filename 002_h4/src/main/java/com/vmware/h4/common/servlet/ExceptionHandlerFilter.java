/*
 * Turns any exception thrown further down the filter chain into a JSON error response. The
 * exception is converted to a GenericServerException, whose class picks the HTTP status, and the
 * matching ApiError is written with the JSON content type resolved for the request. Requests that
 * complete normally pass through unchanged.
 */
package com.vmware.h4.common.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.FaultUtils;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.util.VersionUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class ExceptionHandlerFilter extends OncePerRequestFilter {

    private final ExceptionConversionService exceptionConverter;
    private final ApiErrorProvider apiErrorProvider;
    private final ObjectMapper mapper;

    public ExceptionHandlerFilter(ExceptionConversionService exceptionConverter,
          ApiErrorProvider apiErrorProvider, ObjectMapper mapper) {
        this.exceptionConverter = exceptionConverter;
        this.apiErrorProvider = apiErrorProvider;
        this.mapper = mapper;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws IOException {
        try {
            // Catching Exception also covers ServletException and runtime errors from later
            // filters and servlets; nothing caught here is rethrown.
            filterChain.doFilter(request, response);
        } catch (Exception e) {
            GenericServerException convertedException = exceptionConverter.convert(e);
            // The status comes from the converted exception's class, not from the original
            // exception.
            int httpStatusCode = FaultUtils.getHttpStatus(convertedException.getClass());
            response.setStatus(httpStatusCode);
            response.setContentType(VersionUtils.resolveJsonContentType(request));
            ApiError apiError = apiErrorProvider.convertException(convertedException);
            // Serialization failures surface as IOException, the only checked exception this
            // method declares.
            mapper.writeValue(response.getOutputStream(), apiError);
        }
    }
}
