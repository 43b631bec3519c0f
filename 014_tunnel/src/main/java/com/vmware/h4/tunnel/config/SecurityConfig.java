/*
 * Sets up authentication and URL authorization for this service's REST endpoints and UI.
 * configure(AuthenticationManagerBuilder) registers the login providers. configure(HttpSecurity)
 * builds the authentication manager from them and hands it to the JSON credentials and client
 * certificate filters. It also declares which paths are open, admin-only or need the EVERYONE
 * role, and places the servlet filters around Spring Security's own. Spring creates no session;
 * the security context is loaded and saved through the custom repository instead.
 */
package com.vmware.h4.tunnel.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.clientauth.ApiClientAuthRepo;
import com.vmware.h4.common.api.ServerRequestVersionFilter;
import com.vmware.h4.common.api.ServerRequestVersionProvider;
import com.vmware.h4.common.api.UrlRewriteFilter;
import com.vmware.h4.common.config.BoundedRequestFilter;
import com.vmware.h4.common.diagnostics.actuator.H4TraceFilter;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.security.DynamicCorsConfiguration;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.security.SecurityConst;
import com.vmware.h4.common.servlet.AngularRoutingFilter;
import com.vmware.h4.common.servlet.ExceptionHandlerFilter;
import com.vmware.h4.common.servlet.HttpRedirectFilter;
import com.vmware.h4.common.servlet.UiAccessControlFilter;
import com.vmware.h4.common.system.AppliancePasswordHelper;
import com.vmware.spring.security.Http401AuthenticationEntryPoint;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationProvider;
import com.vmware.spring.security.clientcert.UserDetails;
import com.vmware.spring.security.creds.BasicSsoGroupAuthorityProvider;
import com.vmware.spring.security.creds.JsonCredentialsAuthenticationFilter;
import com.vmware.spring.security.creds.SsoCredentialsAuthenticationProvider;
import com.vmware.spring.security.creds.generic.CredentialsAuthenticationProvider;
import com.vmware.spring.security.saml.SamlProvider;
import com.vmware.spring.security.session.CustomSecurityRepo;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;

@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig extends WebSecurityConfigurerAdapter {

   /**
    * Supplies ssoInfo() to the SAML and SSO providers at each authentication.
    */
   @Autowired
   protected RuntimeConfig runtimeConfig;

   /**
    * Key and certificate are handed to SsoCredentialsAuthenticationProvider through suppliers; the
    * qualifiers pick the beans named clientCert and privateKey.
    */
   @Autowired
   @Qualifier("clientCert")
   protected X509Certificate clientCert;

   @Autowired
   @Qualifier("privateKey")
   protected PrivateKey privateKey;

   /**
    * This is the bean named scheduler from ThreadConfig; SamlProvider receives it.
    */
   @Autowired
   @Qualifier("scheduler")
   protected ScheduledExecutorService scheduler;

   @Autowired
   protected AppliancePasswordHelper appliancePasswordHelper;

   @Autowired
   protected ApiErrorProvider apiErrorProvider;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   @Autowired
   protected ApiClientAuthRepo clientAuthRepo;

   /**
    * Passed with the mapper to the shared jsonAuthFilter factory.
    */
   @Autowired
   protected RandomUtil randomUtil;

   @Autowired
   protected CustomSecurityRepo customSecurityRepo;

   @Autowired
   protected DynamicCorsConfiguration dynamicCorsConfiguration;

   @Autowired
   protected H4SecurityHolder securityHolder;

   /**
    * One instance is shared by the SAML, SSO and local credentials providers.
    */
   @Autowired
   protected SourceIpAuthorizer sourceIpAuthorizer;

   /**
    * The same ObjectMapper serves the exception handler filter and the JSON login filter.
    */
   @Autowired
   protected ObjectMapper mapper;

   /**
    * Source rules for UI access; hasRules decides from this value, empty by default, whether a
    * UiAccessControlFilter is added at all.
    */
   @Value("${ui.allow.from:}")
   protected String uiAllowFrom;

   /**
    * Policy string handed to AngularRoutingFilter; setting the web.csp property replaces the whole
    * default string.
    */
   @Value("${web.csp:default-src 'none'; " +
      "frame-src https://feedback.esp-staging.vmware-aws.com/ https://feedback.esp.vmware.com/ https://lumos.vmware.com/ https://lumos.esp-staging.vmware-aws.com/; " +
      "script-src 'self' https://lumos.esp-staging.vmware-aws.com/ https://lumos.vmware.com/ https://feedback.esp-staging.vmware-aws.com/ https://feedback.esp.vmware.com/ https://lumos.esp.eng.vmware.com/ https://apigw.vmware.com; " +
      "connect-src 'self' https://lumos.esp-staging.vmware-aws.com/ https://lumos.vmware.com/ https://feedback.esp-staging.vmware-aws.com/ https://feedback.esp.vmware.com/ https://lumos.esp.eng.vmware.com/ https://apigw.vmware.com; " +
      "img-src 'self' data: vcsa.vmware.com; " +
      "style-src 'self' 'unsafe-inline'; " +
      "base-uri 'self'; " +
      "form-action 'self'; " +
      "font-src 'self' data:}")
   protected String csp;

   /**
    * The default of 10485760 bytes is 10 × 1024 × 1024, i.e. 10 MiB; BoundedRequestFilter gets
    * this limit.
    */
   @Value("${http.requests.max-body:10485760}")
   protected long requestBodyMaxSize;

   /**
    * Feeds ServerRequestVersionFilter, which runs right after UrlRewriteFilter in the chain.
    */
   @Autowired
   protected ServerRequestVersionProvider serverRequestVersionProvider;

   @Override
   protected void configure(AuthenticationManagerBuilder auth) throws Exception {
      // Spring's provider manager tries the providers in the order added and stops at the first
      // that returns an authentication: SAML, then SSO credentials, then local credentials with
      // AppliancePasswordHelper, then client certificates with clientAuthRepo. The SSO info, key
      // and certificate are passed as suppliers, so each login reads runtimeConfig.ssoInfo() and
      // the current beans at that moment rather than values captured at startup.
      auth
         // authentication mechanism is configured by runtime-configuration
         .authenticationProvider(
            new SamlProvider(
               sourceIpAuthorizer,
               20000L,
               () -> runtimeConfig.ssoInfo(),
               scheduler))
         .authenticationProvider(
            new SsoCredentialsAuthenticationProvider(
               sourceIpAuthorizer,
               () -> runtimeConfig.ssoInfo(),
               () -> privateKey,
               () -> clientCert,
               Optional::empty,
               new BasicSsoGroupAuthorityProvider(SecurityConst.ADMIN_GROUPS)))
         .authenticationProvider(
            new CredentialsAuthenticationProvider(sourceIpAuthorizer, appliancePasswordHelper))
         .authenticationProvider(new ClientCertAuthenticationProvider(clientAuthRepo) {
            @Override
            protected Collection<? extends GrantedAuthority> authorities(UserDetails principal) {
               // Every principal this provider accepts is granted SecurityConst.ADMIN_AUTHORITIES,
               // whichever client it is.
               return SecurityConst.ADMIN_AUTHORITIES;
            }
         });
   }

   /**
    * Builds the HTTP side. The security context lives in customSecurityRepo and CORS rules come
    * from dynamicCorsConfiguration. CSRF is off, and Spring creates no session. Unauthenticated
    * requests to protected paths get a 401 with the message "Session Cookie Required".
    */
   @SuppressWarnings(value = "ConstantConditions")
   @Override
   protected void configure(HttpSecurity http) throws Exception {

      // The manager built from the providers in configure(AuthenticationManagerBuilder) feeds the
      // JSON credentials filter; the certificate filter obtains it through a second
      // authenticationManager() call.
      final AuthenticationManager authMgr = authenticationManager();

      http
         .securityContext().securityContextRepository(this.customSecurityRepo).and()
         .cors().configurationSource(this.dynamicCorsConfiguration).and()
         .authorizeRequests()
            .antMatchers(HttpMethod.GET, "/").permitAll()
            .antMatchers("/ui/**").permitAll()
            .antMatchers("/admin", "/admin/").permitAll()
            //download of diagnostic bundles
            .antMatchers(HttpMethod.GET, "/diagnostics/bundles/cookie/*").permitAll()
            .antMatchers(HttpMethod.GET, "/backups/cookie/*").permitAll()
            .antMatchers(HttpMethod.POST, "/config/root-password").permitAll()
            .antMatchers(HttpMethod.POST, "/api-client-auth").permitAll()
            .antMatchers(HttpMethod.PUT, "/api-client-auth").hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.DELETE, "/api-client-auth").hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/docs/api-guide.html").permitAll()
            //allow CORS "pre-flight" request (OPTIONS verb, no cookies/csrf expected)
            .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
            //allow the discovery of vCenter
            .antMatchers(HttpMethod.GET, "/config/lookup-service/sso-vcs").permitAll()
            //the paths below are 'admin only', any other URL needs the EVERYONE role
            .antMatchers(HttpMethod.POST, "/diagnostics/bundles/cookie/*")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.GET, "/diagnostics/bundles/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/diagnostics/bundles/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.DELETE, "/diagnostics/bundles/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/backups/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/diagnostics/health")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/diagnostics/route-status")
            .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.GET, "/config")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.GET, "/appliance/root-password-expired")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.GET, "/config/root-password-expired")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/config/lookup-service")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.DELETE, "/config/lookup-service")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/config/network/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/upgrade")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/upgrade/repository-url")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/os/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/config/certificate")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/config/check-sso")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/diagnostics/loglevels")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/config/traffic-shaping")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.GET, "/os/account-lockout")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/**")
               .hasRole("EVERYONE")
            .and()
         .csrf().disable()
         .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
         //auth filters
         .addFilterBefore(new HttpRedirectFilter(), ChannelProcessingFilter.class)
         .addFilterBefore(new AngularRoutingFilter(csp), HttpRedirectFilter.class)
         .addFilterBefore(
            new ExceptionHandlerFilter(exceptionConverter, apiErrorProvider, mapper),
            HttpRedirectFilter.class)
         .addFilterAfter(new UrlRewriteFilter(), ExceptionHandlerFilter.class)
         .addFilterAfter(
            new ServerRequestVersionFilter(serverRequestVersionProvider),
            UrlRewriteFilter.class)
         // rejects body that is too large to be buffered (caches)
         .addFilterAfter(
            new BoundedRequestFilter(requestBodyMaxSize),
            ServerRequestVersionFilter.class)
         .addFilterBefore(com.vmware.h4.common.config.SecurityConfig.jsonAuthFilter(authMgr, randomUtil, mapper), UsernamePasswordAuthenticationFilter.class)
         .addFilterBefore(com.vmware.h4.common.config.SecurityConfig.certFilter(authenticationManager()), JsonCredentialsAuthenticationFilter.class)
         //sets the trace id to mdc
         .addFilterAfter(new H4TraceFilter(securityHolder), SecurityContextPersistenceFilter.class)
         .exceptionHandling()
            .authenticationEntryPoint(new Http401AuthenticationEntryPoint("Session Cookie Required"));

		// UiAccessControlFilter is added only when uiAllowFrom holds rules; it is placed ahead of
		// HttpRedirectFilter, so its check sits in front of the redirect.
		if (UiAccessControlFilter.UISourceIpAuthorizer.hasRules(uiAllowFrom)) {
			http.addFilterBefore(new UiAccessControlFilter(uiAllowFrom),
					HttpRedirectFilter.class);
		}
   }
}
