package com.vmware.h4.common.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;

/**
 * Base controller class for all common (h4-common code) controllers. Contains shared behavior
 * for all base controllers.
 */
@H4RequestMapping
public class H4BaseController {
    private static final Logger log = LoggerFactory.getLogger(H4BaseController.class);

    /**
     * Prepares the response so that it can be used in streaming a file to client. Sets the OK
     * status, the given content type and an inline content disposition with the given file name.
     *
     * Once this method is invoked, the response and its output stream can be used for writing the
     * file in streaming fashion.
     *
     * @param response HTTP response.
     * @param contentType Content type of streamed content.
     * @param fileName File name to stream to client. The name is used by browsers in Save dialog.
     */
    protected void prepareDownloadHttpResponse(HttpServletResponse response, String contentType,
            String fileName) {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(contentType);
        // The file name goes through the ContentDisposition builder, which quotes it in the header
        // value. addHeader appends a header rather than replacing an existing one.
        response.addHeader(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.builder("inline").filename(fileName).build().toString());
    }

    /**
     * Creates PrintWriter on top of response output stream. The writer automatically flushes
     * content when closed.
     *
     * @param response Response with initialized output stream.
     * @return Initialized PrintWriter.
     */
    protected PrintWriter getResponseWriter(HttpServletResponse response) {
        try {
            return new PrintWriter(new OutputStreamWriter(response.getOutputStream(),
                    StandardCharsets.UTF_8)) {
                @Override
                public void close() {
                    // Only flushes and never calls super.close(), so closing this writer (for
                    // example in try-with-resources) pushes the buffered UTF-8 text out but leaves
                    // the response output stream open.
                    flush();
                }
            };
        } catch (IOException ioe) {
            log.warn("Unable to obtain response's PrintWriter", ioe);
            // Logged first, then rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(ioe);
        }
    }
}
