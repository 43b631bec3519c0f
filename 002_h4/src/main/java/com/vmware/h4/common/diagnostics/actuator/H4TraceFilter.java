package com.vmware.h4.common.diagnostics.actuator;

import com.vmware.http.UriHelper;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.spring.security.session.SessionObfuscator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UriUtils;

/**
 * At trace level, logs each request's method, URI, principal, remote address, elapsed time, status
 * and headers.
 */
public class H4TraceFilter extends OncePerRequestFilter {

   private static final Logger log = LoggerFactory.getLogger(H4TraceFilter.class);

   private final SecurityHolder securityHolder;

   public H4TraceFilter(SecurityHolder securityHolder) {
      this.securityHolder = securityHolder;
   }

   @Override
   protected void doFilterInternal(HttpServletRequest request,
                                   HttpServletResponse response,
                                   FilterChain filterChain) throws IOException, ServletException {

      // Stays 500 when the filter chain throws. No catch here, so the exception still propagates
      // after the finally block logs it.
      int status = HttpStatus.INTERNAL_SERVER_ERROR.value();
      // Remains 0 when trace was off on entry. Elapsed is then reported as 0 rather than a time
      // measured from the epoch.
      long start = 0;
      try {
         if (log.isTraceEnabled()) {
            start = System.currentTimeMillis();
         }
         filterChain.doFilter(request, response);
         status = response.getStatus();

      } finally {

         // Checked again so the URI, principal and headers are only computed when trace logging is
         // on.
         if (log.isTraceEnabled()) {
            long elapsed = start > 0 ? System.currentTimeMillis() - start : 0;
            log.trace("{} to {} by {}@[{}]:{} processed in {} msec and resulted in response code {}.",
                    request.getMethod(), getUri(request), currentOwner(), request.getRemoteAddr(), request.getRemotePort(), elapsed, status);
            H4HeadersLogger.logHeaders(request, response);
         }
      }
   }

   /**
    * Returns security principal associated with the request.
    * Wraps the security call in a try/catch block just in case
    * get principal fails. Don't want to blow up here.
    * @return security principal associated with the request.
    */
   private String currentOwner() {
      // Any failure yields null, so logging never replaces the request's own outcome or exception.
      try {
         return securityHolder.getPrincipal();
      } catch (Exception e) {
         log.warn("Unable to retrieve principal due to: {}", e.getMessage());
         return null;
      }
   }

   /**
    * Returns the URI of the input request with decoded query string.
    * <p>
    * Explanation:
    * Request#getQueryString only returns what the container decideds to decode
    * and frequently it doesn't always get everything.
    * <p>When calling Request#getRequestURL, however, the URL returned is the fully encoded URL,
    * which is very convenient when constructing a URI object,
    * but not so user friendly looking, especially for debugging purposes.
    * <p>So we combine both and try to recreate the URL with an encoded URL
    * plus a decoded query string, and try to create a URI object out of that.
    * <p>If that fails, the query string is encoded and the URI is created from that.
    *
    * @param request input request
    * @return URI encoded or at least query string is encoded.
    */
   private static URI getUri(HttpServletRequest request) {

      String queryString = request.getQueryString();
      // With no query string, or only whitespace, the request URL is used alone.
      if (!StringUtils.hasText(queryString)) {
         return UriHelper.mkUri(request.getRequestURL().toString());
      }

      try {
         StringBuffer urlBuffer = appendQueryString(request, queryString);
         return new URI(urlBuffer.toString());
      } catch (URISyntaxException ex) {
         // fall back to an encoded query string.
         String encoded = UriUtils.encodeQuery(queryString, StandardCharsets.UTF_8);
         StringBuffer urlBuffer = appendQueryString(request, encoded);
         return URI.create(urlBuffer.toString());
      }
   }

   private static StringBuffer appendQueryString(HttpServletRequest request, String queryString) {
      // getRequestURL excludes the query string, so it is appended after "?".
      return request.getRequestURL().append("?").append(queryString);
   }

   public static class H4HeadersLogger {

      private static final Logger log = LoggerFactory.getLogger(H4HeadersLogger.class);

      public static void logHeaders(HttpServletRequest request, HttpServletResponse response) {
         // Checked against this class's own logger, so header output can be switched on or off
         // apart from the filter's logger.
         if (log.isTraceEnabled()) {
            log.trace("Request headers: {}.", requestHeaders(request));
            log.trace("Response headers: {}", responseHeaders(response));
         }
      }

      public static Map<String, List<String>> requestHeaders(HttpServletRequest request) {
         return toMap(Collections.list(request.getHeaderNames()), name -> Collections.list(request.getHeaders(name)));
      }

      public static Map<String, List<String>> responseHeaders(HttpServletResponse response) {
         return toMap(response.getHeaderNames(), name -> new ArrayList<>(response.getHeaders(name)));
      }

      private static List<String> obfuscateSessionId(List<String> values) {
         return values.stream()
                 .map(v -> SessionObfuscator.obfuscate(v))
                 .collect(Collectors.toList());
      }

      private static Map<String, List<String>> toMap(Collection<String> headerNames, Function<String, List<String>> headerSupplier) {
         if (headerNames != null && !headerNames.isEmpty()) {
            Map<String, List<String>> headers = new HashMap<>();
            for (String name : headerNames) {
               List<String> values = headerSupplier.apply(name);
               if ("X-VCAV-Auth".equalsIgnoreCase(name)) {
                  values = obfuscateSessionId(values);
               }
               headers.put(name, values);
            }
            return headers;
         } else {
            // Null or empty header names give an immutable empty map.
            return Collections.emptyMap();
         }
      }
   }

}
