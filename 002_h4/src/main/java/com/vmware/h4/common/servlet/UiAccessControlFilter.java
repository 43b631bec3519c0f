package com.vmware.h4.common.servlet;

import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.spring.security.SourceIpAuthorizer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * This class does 1-time configuration of UI access location rules
 * and access control over UI services.
 */
public class UiAccessControlFilter implements Filter {

   protected static final AntPathRequestMatcher matcher = new AntPathRequestMatcher("/ui/**");
   
   protected final SourceIpAuthorizer sourceIpAuthorizer;
   
   public UiAccessControlFilter(String rules) {
      // Rules are parsed only here, so changing them needs a new filter instance.
      sourceIpAuthorizer = new UISourceIpAuthorizer(Collections.unmodifiableList(SourceIpAuthorizer.parseRules(rules)));     
   }
   
   @Override
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {
      if (matcher.matches((HttpServletRequest) request)) {
         // If authorize throws, chain.doFilter below is skipped for this request.
         sourceIpAuthorizer.authorize();
      }
      chain.doFilter(request, response);
   }
   
   public static class UISourceIpAuthorizer extends SourceIpAuthorizer {
      
      protected final List<Rule> rules;
      
      public UISourceIpAuthorizer(List<Rule> rules) {
         this.rules = rules;
      }
      
      @Override
      public void authorize() {
         // Passes the stored rules and a supplier that creates NotFoundException to the inherited
         // check.
         authorize(rules, () -> new NotFoundException());
      }
      
      public static boolean hasRules(String rules) {
         // Returns true only when the text parses to at least one rule; a parse exception gives
         // false.
         try {
            return !parseRules(rules).isEmpty();
         } catch(Exception e) {
            // just do nothing
         }
         
         return false;
      }
   }
}
