/*
 * Sets per-request logging and idempotency context when a request starts and removes it when the
 * request ends. The operation ID comes from the operationID header or a fresh UUID, always gets a
 * two-character random suffix, and is stored in the SLF4J MDC. A valid UUID in X-Idempotency-Token
 * is handed to Idempotency.
 */
package com.vmware.h4.common.servlet;

import com.vmware.h4.common.util.Idempotency;

import java.util.UUID;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * This is a class that is used to hook onto the start/end request and store specific headers.
 * Currently we use this to store:
 *   1) the operationID - a unique ID put in the MDC (Mapped Diagnostic Context) to ease tracking and debugging
 *   2) the X-Idempotency-Token
 */
public class HeadersServletRequestHook implements ServletRequestListener {
   private static final Logger log = LoggerFactory.getLogger(HeadersServletRequestHook.class);
   
    @Override
    public void requestInitialized(ServletRequestEvent servletRequestEvent) {
       resolveOperationId(servletRequestEvent);
       resolveIdempotencyToken(servletRequestEvent);
    }

    private void resolveOperationId(ServletRequestEvent servletRequestEvent) {
       // A header that is present but empty is kept as is, since only null triggers a new UUID.
       String opId = ((HttpServletRequest) servletRequestEvent.getServletRequest()).getHeader("operationID");
       if(opId == null) {
          opId = UUID.randomUUID().toString();
       }
       // Example: header "abc" becomes something like "abc-7Q", so requests that reuse the same
       // header value still get distinct IDs.
       MDC.put("operationID", addRandomSuffix(opId));
    }

    private void resolveIdempotencyToken(ServletRequestEvent servletRequestEvent) {
       String idempotencyToken = ((HttpServletRequest) servletRequestEvent.getServletRequest())
                                                                          .getHeader("X-Idempotency-Token");      
       if(idempotencyToken == null) {
          return;
       }
       
       try {
          // A token that does not parse as a UUID is only logged with the remote host, and the
          // request continues without one.
          Idempotency.put(UUID.fromString(idempotencyToken));
       } catch(Exception e) {
          log.warn("Incorrect idempotency token {} from {}", idempotencyToken,
             servletRequestEvent.getServletRequest().getRemoteHost());
       }      
    }

    @Override
    public void requestDestroyed(ServletRequestEvent servletRequestEvent) {
       clearOperationId();
       clearIdempotencyToken();
    }

    private void clearOperationId() {
       // MDC.clear removes every key in the current thread's MDC, not only operationID.
       MDC.clear();
    }
    
    private void clearIdempotencyToken() {
       Idempotency.clear();
    }
    
    private String addRandomSuffix(String value) {
       return value + "-" + RandomStringUtils.random(2, true, true);
    }
}
