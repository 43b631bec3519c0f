/*
 * Rebuilds the request path with its query string: "/tasks" and "x=1" give "/tasks?x=1", and with
 * no query only the path is returned.
 */
package com.vmware.h4.common.servlet;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {
   public static String getRequestedUrl(HttpServletRequest request) {
      String requestedUri = request.getRequestURI();
      String queryString = request.getQueryString();
      if (queryString == null) {
         return requestedUri;
      } else {
         return (requestedUri + "?" + queryString);
      }
   }
}
