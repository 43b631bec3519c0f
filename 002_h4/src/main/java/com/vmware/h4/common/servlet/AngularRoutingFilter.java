/*
 * Serves the single-page UI under /ui/. Every such request gets the Content-Security-Policy header
 * given at construction. Any path not ending in a listed static-asset extension is treated as a
 * client-side route: it gets no-cache and framing headers and is forwarded to an index page. Asset
 * requests and everything outside /ui/ continue down the filter chain.
 */
package com.vmware.h4.common.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponseWrapper;

public class AngularRoutingFilter implements Filter {
    private final String csp;

    public AngularRoutingFilter(String csp) {
        this.csp = csp;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
        // A true result means the request was already forwarded, so the chain is not run a second
        // time.
        if (!handleAngularRequest(request, response)) {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }

    protected boolean handleAngularRequest(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        String path = ((HttpServletRequest) request).getRequestURI();
        // Only paths with the trailing slash qualify; "/ui" alone goes to the chain untouched.
        if ((path != null) && path.startsWith("/ui/")) {

            // The response must be an HttpServletResponseWrapper here, otherwise the cast throws
            // ClassCastException.
            HttpServletResponseWrapper servletResponse = (HttpServletResponseWrapper) response;
            servletResponse.addHeader("Content-Security-Policy", csp);

            // Example: /ui/main.js returns false and reaches the chain with only the CSP header
            // added, while /ui/settings is forwarded.
            if (!path.endsWith(".html") && !path.endsWith(".js") && !path.endsWith(".css") 
                  && !path.endsWith(".map") && !path.endsWith(".png") && !path.endsWith(".ico")
                  && !path.endsWith(".svg") && !path.endsWith(".json") && !path.endsWith(".zip")) {

                servletResponse.addHeader("X-Content-Type-Options", "nosniff");
                servletResponse.addHeader("X-Frame-Options", "DENY");
                servletResponse.addHeader("X-XSS-Protection", "1; mode=block");
                servletResponse.addHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
                // app routes are served by the index page; /ui/dev routes use the dev index page
                if (path.equals("/ui/dev") || path.startsWith("/ui/dev/")) {
                    request.getRequestDispatcher("/ui/dev/index.html").forward(request, response);
                } else {
                    request.getRequestDispatcher("/ui/index.html").forward(request, response);
                }
                return true;
            }
        }
        return false;
    }
}
