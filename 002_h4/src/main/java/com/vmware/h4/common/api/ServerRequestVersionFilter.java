/*
 * Servlet filter that, for each request, resolves the JSON content type, normalizes it into an API
 * version string and stores that string in the provider's thread-local holder. It then passes the
 * request on, so code running later on the same thread can read the version.
 */
package com.vmware.h4.common.api;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.util.VersionUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Filter that stores the requested content type version for the current request.
 */
public class ServerRequestVersionFilter implements Filter {
    private final ServerRequestVersionProvider serverRequestVersionProvider;

    public ServerRequestVersionFilter(ServerRequestVersionProvider serverRequestVersionProvider) {
        this.serverRequestVersionProvider = serverRequestVersionProvider;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // not needed
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String contentType = VersionUtils.resolveJsonContentType(request);
        String version = ApiVersion.normalizeVersion(contentType);

        // Set before the chain runs so the value is in place for the whole downstream call.
        serverRequestVersionProvider.set(version);
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        // Removes the value only for the thread that calls destroy.
        serverRequestVersionProvider.clear();
    }
}
