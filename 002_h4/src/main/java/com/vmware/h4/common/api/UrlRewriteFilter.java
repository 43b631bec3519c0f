/*
 * Servlet filter that strips trailing slashes from request paths. A URI other than "/" that ends
 * in "/" is wrapped in a request whose URI, URL and servlet path come from the trimmed URL. Every
 * other request passes through unchanged. The wrapper computes the trimmed URI once in its
 * constructor and serves all three getters from it.
 */
package com.vmware.h4.common.api;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures requests sent to route "xxxx/" are routed to "xxxx", while preserving all other request attributes.
 */
public class UrlRewriteFilter implements Filter {
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String originalUri = request.getRequestURI();
        // The root "/" is excluded so it never becomes an empty path.
        if (!originalUri.equals("/") && originalUri.endsWith("/")) {
            // the request URI ends with '/' in some way
            filterChain.doFilter(new UrlRewriteWrappedRequest(request), response);
        } else {
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Everything not overridden here, such as headers, parameters and attributes, comes from the
     * wrapped request.
     */
    private static class UrlRewriteWrappedRequest extends HttpServletRequestWrapper {
        private static final Logger log = LoggerFactory.getLogger(UrlRewriteWrappedRequest.class);
        private final URI fixedUri;

        public UrlRewriteWrappedRequest(HttpServletRequest request) {
            super(request);
            this.fixedUri = trimTrailingSlashes(request.getRequestURL());
            log.trace("Original URI: {} -> {}", request.getRequestURI(), fixedUri.getPath());
        }

        @Override
        public String getRequestURI() {
            return fixedUri.getPath();
        }

        @Override
        public StringBuffer getRequestURL() {
            return new StringBuffer(fixedUri.toString());
        }

        @Override
        public String getServletPath() {
            // Returns the whole trimmed path, including any context path, because it is taken from
            // the request URL.
            return getRequestURI();
        }

        /**
         * Rebuilds the URL with the same scheme, host, port, query and fragment, but with every
         * trailing slash removed from the path; user info is dropped. For example, the path
         * /api/sites// becomes /api/sites. A null or empty path is kept as is. Any parse failure
         * is rethrown as an unchecked exception whose message names the original URL.
         */
        private static URI trimTrailingSlashes(StringBuffer original) {
            String originalUri = original.toString();
            try {
                URI uri = URI.create(originalUri);
                String newPath = uri.getPath();
                if (newPath != null && !newPath.isEmpty()) {
                    newPath = newPath.replaceAll("/+$", ""); // trim trailing '/'
                }
                return new URI(
                        uri.getScheme(),
                        null,
                        uri.getHost(),
                        uri.getPort(),
                        newPath,
                        uri.getQuery(),
                        uri.getFragment());
            } catch (Exception e) {
                // this shouldn't happen...
                throw new RuntimeException("Invalid URI: " + originalUri);
            }
        }
    }
}
