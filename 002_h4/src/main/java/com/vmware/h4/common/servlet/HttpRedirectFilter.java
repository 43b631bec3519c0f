/*
 * Answers plain-HTTP requests with a redirect to port 443 on the same server name, built by
 * UriHelper.mkUri; requests with any other scheme pass down the chain.
 */
package com.vmware.h4.common.servlet;

import com.vmware.exception.UriSyntaxException;
import com.vmware.http.UriHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class HttpRedirectFilter implements Filter {

   @Override
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
   {
      if (!"http".equals(request.getScheme())) {
         chain.doFilter(request, response);
         return;
      }

      HttpServletResponse httpResponse = (HttpServletResponse) response;

      String url;
      try {
         // Only the server name and port are passed in, so the path and query of the original
         // request take no part in the target.
         url = UriHelper.mkUri(request.getServerName(), 443).toString();
      } catch (UriSyntaxException e) {
         // If the URI cannot be built, the request proceeds over HTTP instead of failing.
         chain.doFilter(request, response);
         return;
      }

      httpResponse.sendRedirect(url);
   }

   @Override
   public void init(FilterConfig filterConfig) throws ServletException {
      // do nothing
   }

   @Override
   public void destroy() {
      // do nothing
   }
}
