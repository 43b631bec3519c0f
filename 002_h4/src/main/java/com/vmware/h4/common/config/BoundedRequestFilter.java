/*
 * Servlet filter that caps how many request-body bytes a handler can read. Each request is wrapped
 * so that its input stream counts bytes and throws PayloadTooLargeException once the limit is
 * passed. The limit is enforced while the body is read, not from any declared length.
 */
package com.vmware.h4.common.config;

import com.vmware.h4.exceptions.common.PayloadTooLargeException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class BoundedRequestFilter implements Filter {

    private final long maxBytes;

    public BoundedRequestFilter(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The cast makes this filter handle only HTTP requests; the wrapped request goes down the
        // chain in place of the original.
        chain.doFilter(new BoundedRequestWrapper(maxBytes, (HttpServletRequest) request),
                response);
    }

    @Override
    public void destroy() {}


    protected static class BoundedRequestWrapper extends HttpServletRequestWrapper {
        private final BoundedInputStream inputStream;

        /**
         * Gets the underlying stream when the wrapper is built and rethrows any IOException
         * unchecked.
         */
        public BoundedRequestWrapper(long maxBytes, HttpServletRequest request) {
            super(request);
            try {
                this.inputStream = new BoundedInputStream(
                        request.getInputStream(), maxBytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public ServletInputStream getInputStream() {
            return inputStream;
        }
    }

    protected static class BoundedInputStream extends ServletInputStream {
        private final ServletInputStream originalStream;
        private final long maxBytes;
        /**
         * Counts bytes returned by read(); the bulk read methods inherited from InputStream loop
         * over read(), so they are counted too.
         */
        private long counter = 0L;

        public BoundedInputStream(ServletInputStream originalStream, long maxBytes) {
            this.originalStream = originalStream;
            this.maxBytes = maxBytes;
        }

        @Override
        public boolean isFinished() {
            // The async-I/O methods delegate unchanged, so only reads are bounded.
            return originalStream.isFinished();
        }

        @Override
        public boolean isReady() {
            return originalStream.isReady();
        }

        @Override
        public void setReadListener(ReadListener listener) {
            originalStream.setReadListener(listener);
        }

        @Override
        public int read() throws IOException {
            int read = originalStream.read();
            // A maxBytes of zero or less turns the limit off, and end of stream is not counted.
            // The count is compared before it is incremented: with maxBytes 2, bytes one and two
            // pass and the third throws.
            if (read != -1 && maxBytes > 0 && counter++ >= maxBytes) {
                throw new PayloadTooLargeException(maxBytes);
            }
            return read;
        }
    }
}
