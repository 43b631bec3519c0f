package com.vmware.h4.common.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.exceptions.ServiceNotConfiguredException;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.service.BaseConfigService;
import com.vmware.h4.common.util.VersionUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpMethod;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Until the service reports itself configured, only requests matching allowedRequests pass. All
 * others get status 500 with a ServiceNotConfiguredException body. Once configured, every request
 * passes.
 */
public class InitialConfigFilter implements Filter {
    protected final RuntimeConfigBase runtimeConfig;
    private final ApiErrorProvider apiErrorProvider;
    protected BaseConfigService configService; 
    private final List<RequestMatcher> allowedRequests;
    private final ObjectMapper mapper;
   
    /**
     * A request is allowed if any entry matches, so order does not matter. A pattern without "**"
     * matches only that exact path: "/admin" does not match "/admin/info".
     */
    public static final List<RequestMatcher> DEFAULT_ALLOWED_REQUESTS = Arrays.asList(
        // Pattern Descriptions
        //    * : one level; for example: /admin/* -> /admin/info  : /admin/options?x=1 (x=1 is ignored)
        //    ** : multiple levels; for example /admin/** -> everything starting with /admin leading to any number of levels
        //    Note: if you want to restrict something to only some verb methods you must specify the pattern
        //             including the verb method (for examples see /license) as opposed to the emptyness of the verb method:
        //             this is interpreted as "any verb will do"
        // NOTE: such requests are allowed if the product is not configured
        
        // the initial display page load and routing app support
        new AntPathRequestMatcher("/", HttpMethod.GET.toString()),
        
        // at the moment anything that starts with /upgrade is allowed
        new AntPathRequestMatcher("/upgrade/**"),      
        // get license status and install the initial license
        new AntPathRequestMatcher("/license", HttpMethod.POST.toString()),
        new AntPathRequestMatcher("/license", HttpMethod.GET.toString()),
        new AntPathRequestMatcher("/tasks/**", HttpMethod.GET.toString()),
        new AntPathRequestMatcher("/tasks/poll", HttpMethod.POST.toString()), 
        new AntPathRequestMatcher("/config/**"),
        // API documentation
        new AntPathRequestMatcher("/docs/**", HttpMethod.GET.toString()),
        // expired root password check
        new AntPathRequestMatcher("/appliance/root-password-expired", HttpMethod.GET.toString()),  
        
        // check if root password is expired
        new AntPathRequestMatcher("/config/root-password-expired", HttpMethod.GET.toString()),  

        // diagnostics/about
        new AntPathRequestMatcher("/diagnostics/about", HttpMethod.GET.toString()),
        
        new AntPathRequestMatcher("/sessions"),  // all verbs allowed
        new AntPathRequestMatcher("/admin"),     // all verbs allowed
        
        // UI app or any other static elements
        new AntPathRequestMatcher("/ui/**", HttpMethod.GET.toString()),
        
        // CORS support for handling pre-calls
        new AntPathRequestMatcher("/**", HttpMethod.OPTIONS.toString()),
        
        // NTP
        new AntPathRequestMatcher("/os/ntp", HttpMethod.GET.toString()),
        new AntPathRequestMatcher("/os/ntp", HttpMethod.POST.toString()),
        
        // SSHD Config
        new AntPathRequestMatcher("/os/sshd", HttpMethod.GET.toString()),   // get sshd config: allowed before install
        new AntPathRequestMatcher("/os/sshd", HttpMethod.POST.toString()),  // toggle sshd: allowed before install
        
        // Backups
        new AntPathRequestMatcher("/backups/restore", HttpMethod.POST.toString()),

        // diagnostic bundles
        new AntPathRequestMatcher("/diagnostics/bundles/**")
    );
   
   public InitialConfigFilter(RuntimeConfigBase runtimeConfig, BaseConfigService configService,
          ApiErrorProvider apiErrorProvider, ObjectMapper mapper) {
      // Uses DEFAULT_ALLOWED_REQUESTS. Subclasses or callers needing a different set use the other
      // constructor.
      this(runtimeConfig, configService, apiErrorProvider, DEFAULT_ALLOWED_REQUESTS, mapper);
   }
   
   public InitialConfigFilter(RuntimeConfigBase runtimeConfig, BaseConfigService configService,
         ApiErrorProvider apiErrorProvider, List<RequestMatcher> allowedRequests, ObjectMapper mapper) {
       this.runtimeConfig = runtimeConfig;
       this.configService = configService;
       this.apiErrorProvider = apiErrorProvider;
       this.allowedRequests = allowedRequests;
       this.mapper = mapper;
   }

   @Override
   public void init(FilterConfig filterConfig) throws ServletException {      
   }

   /**
    * Checked on every request, so the filter opens as soon as configuration completes, without a
    * restart.
    */
   protected boolean isServiceConfigured() {
       return configService.isConfigured().isConfigured;
   }
   
   @Override
   public void doFilter(ServletRequest servletRequest, ServletResponse response,
           FilterChain filterChain) throws IOException, ServletException {
       if (isServiceConfigured()) {
           filterChain.doFilter(servletRequest, response);
           return;
       }
       
       // allow paths in list that must be functioning pre-configuration
       HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
       // The matchers are only evaluated while unconfigured, so they cost nothing after setup.
       for (RequestMatcher matcher : allowedRequests) {
          if (matcher.matches(httpServletRequest)) {
             filterChain.doFilter(servletRequest, response);
             return;
          }
       }
       denyRequest(servletRequest, response);
   }
   
   /**
    * The body is always written, but status 500 is set only when the response is an
    * HttpServletResponse.
    */
   protected void denyRequest(ServletRequest request, ServletResponse response) throws IOException {      
      response.setContentType(VersionUtils.resolveJsonContentType(request));
      if (response instanceof HttpServletResponse) {
         ((HttpServletResponse) response).setStatus(500);
      }
      mapper.writeValue(response.getOutputStream(), apiErrorProvider.convertException(new ServiceNotConfiguredException()));    
   }
   
   @Override
   public void destroy() {
   }
}
