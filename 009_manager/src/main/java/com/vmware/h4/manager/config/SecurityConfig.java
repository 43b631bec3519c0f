/*
 * Builds the manager's Spring Security setup in two steps. It first registers an ordered chain of
 * authentication providers with the builder: SAML, SSO credentials, vCenter clone tickets,
 * appliance credentials, and client certificates checked against three repositories. It then
 * defines the HTTP rules: URL authorization, a security context kept by CustomSecurityRepo rather
 * than an HTTP session, and extra servlet filters placed relative to one another. The
 * authentication manager built from the providers is shared by the JSON login filter and the
 * certificate filter.
 */
package com.vmware.h4.manager.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.clientauth.ApiClientAuthRepo;
import com.vmware.h4.clientauth.VcCloneTicketSsoAuthenticationProvider;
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
import com.vmware.h4.manager.event.ManagementEventsService;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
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
import com.vmware.vlsi.client.SimpleContext;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.ArrayUtils;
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

/**
 * The manager's API security: sessions (X-VCAV-Auth) through CustomSecurityRepo, login on POST
 * /sessions by appliance root credentials, SSO credentials, SAML tokens or vCenter clone tickets,
 * and client certificates of registered API clients, replicators and peer sites.
 */
@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig extends WebSecurityConfigurerAdapter {

   /**
    * The providers get suppliers that call ssoInfo() and ssoAdminCredentials(), so each call reads
    * the current runtime configuration, not a value copied at startup.
    */
   @Autowired
   protected RuntimeConfig runtimeConfig;

   /**
    * Used only by the vCenter clone-ticket provider.
    */
   @Autowired
   protected SimpleContext simpleContext;

   /**
    * Handed to the SSO credentials provider through a supplier, together with the private key
    * below.
    */
   @Autowired
   @Qualifier("clientCert")
   protected X509Certificate clientCert;

   @Autowired
   @Qualifier("privateKey")
   protected PrivateKey privateKey;

   /**
    * The "healthCheckScheduler" executor, lent to the SAML provider.
    */
   @Autowired
   @Qualifier("healthCheckScheduler")
   protected ScheduledExecutorService scheduler;

   /**
    * Backs CredentialsAuthenticationProvider, the login with appliance credentials.
    */
   @Autowired
   protected AppliancePasswordHelper appliancePasswordHelper;

   /**
    * Passed with the exception converter and the mapper to ExceptionHandlerFilter.
    */
   @Autowired
   protected ApiErrorProvider apiErrorProvider;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   /**
    * Each of the three repositories feeds its own ClientCertAuthenticationProvider; the provider
    * for this one grants admin authorities.
    */
   @Autowired
   protected ApiClientAuthRepo clientAuthRepo;

   @Autowired
   protected ReplicatorRepo replicatorRepo;

   @Autowired
   protected PeerRepo peerRepo;

   /**
    * Passed to the JSON credentials filter built by the common SecurityConfig.
    */
   @Autowired
   protected RandomUtil randomUtil;

   /**
    * Stores and loads the security context for each request; together with the STATELESS policy,
    * it keeps authentication out of the HTTP session.
    */
   @Autowired
   protected CustomSecurityRepo customSecurityRepo;

   /**
    * Supplies the CORS configuration for each request, in place of a fixed one.
    */
   @Autowired
   protected DynamicCorsConfiguration dynamicCorsConfiguration;

   /**
    * Read by H4TraceFilter when it sets the trace id.
    */
   @Autowired
   protected H4SecurityHolder securityHolder;

   /**
    * Shared by the SAML, SSO credentials and appliance credentials providers.
    */
   @Autowired
   protected SourceIpAuthorizer sourceIpAuthorizer;

   @Autowired
   protected ObjectMapper mapper;

   /**
    * Feeds ServerRequestVersionFilter.
    */
   @Autowired
   protected ServerRequestVersionProvider serverRequestVersionProvider;

   /**
    * Receives a session login event for each login attempt, through the JSON auth filter's
    * callback.
    */
   @Autowired
   protected ManagementEventsService eventsService;

   /**
    * UiAccessControlFilter is installed only when this property yields rules; see the check at the
    * end of configure(HttpSecurity).
    */
   @Value("${ui.allow.from:}")
   protected String uiAllowFrom;

   /**
    * The default comes from the common SecurityConfig's DEFAULT_CSP_VALUE, and the value is given
    * to AngularRoutingFilter.
    */
   @Value("${web.csp:" + com.vmware.h4.common.config.SecurityConfig.DEFAULT_CSP_VALUE + "}")
   protected String csp;

   /**
    * The default, 10485760, is 10 × 1024 × 1024; BoundedRequestFilter rejects larger bodies.
    */
   @Value("${http.requests.max-body:10485760}")
   protected long requestBodyMaxSize;

   /**
    * Providers are tried in the order they are registered here, and the first one that returns an
    * authentication wins, so moving one changes which login kind is checked first.
    */
   @Override
   protected void configure(AuthenticationManagerBuilder auth) throws Exception {
      // One group-authority provider, built from the admin groups, is shared by the SSO
      // credentials and clone-ticket providers.
      BasicSsoGroupAuthorityProvider ssoGroupAuthorities =
            new BasicSsoGroupAuthorityProvider(SecurityConst.ADMIN_GROUPS);
      // Each SSO-based provider takes a supplier of runtimeConfig.ssoInfo(), so SSO changes made
      // at run time reach login without a restart.
      auth
         // the SSO settings come from the runtime configuration (POST /config/lookup-service)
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
               ssoGroupAuthorities))
         .authenticationProvider(
            new VcCloneTicketSsoAuthenticationProvider(
               simpleContext,
               () -> runtimeConfig.ssoInfo(),
               () -> runtimeConfig.ssoAdminCredentials(),
               ssoGroupAuthorities,
               Optional::empty))
         .authenticationProvider(
            new CredentialsAuthenticationProvider(sourceIpAuthorizer, appliancePasswordHelper))
         // registered API clients act as administrators
         .authenticationProvider(new ClientCertAuthenticationProvider(clientAuthRepo) {
            // Overriding authorities() gives every principal found in clientAuthRepo the same
            // admin authorities, whatever its own details hold.
            @Override
            protected Collection<? extends GrantedAuthority> authorities(UserDetails principal) {
               return SecurityConst.ADMIN_AUTHORITIES;
            }
         })
         // paired replicators
         .authenticationProvider(new ClientCertAuthenticationProvider(replicatorRepo))
         // paired peer sites' managers
         .authenticationProvider(new ClientCertAuthenticationProvider(peerRepo) {
            // Peer-site certificates map to AUTHORITIES_MANAGER; the replicator provider
            // registered just above keeps the base class's authorities.
            @Override
            protected Collection<? extends GrantedAuthority> authorities(UserDetails principal) {
               return SecurityConst.AUTHORITIES_MANAGER;
            }
         });
   }

   @Override
   protected void configure(HttpSecurity http) throws Exception {

      // Built from the providers registered above, and fetched once so the JSON and certificate
      // filters share one manager.
      final AuthenticationManager authMgr = authenticationManager();

      http
         .securityContext().securityContextRepository(this.customSecurityRepo).and()
         .cors().configurationSource(this.dynamicCorsConfiguration).and()
         .authorizeRequests()
            .antMatchers(HttpMethod.GET, "/").permitAll()
            .antMatchers("/ui/**").permitAll()
            .antMatchers("/admin", "/admin/").permitAll()
            //download of diagnostic bundles and backups
            .antMatchers(HttpMethod.GET, "/diagnostics/bundles/cookie/*").permitAll()
            .antMatchers(HttpMethod.GET, "/backups/cookie/*").permitAll()
            .antMatchers(HttpMethod.POST, "/config/root-password").permitAll()
            .antMatchers("/docs/api-guide.html").permitAll()
            //allow CORS "pre-flight" request (OPTIONS verb, no cookies/csrf expected)
            .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
            //allow the discovery of vCenter
            .antMatchers(HttpMethod.GET, "/config/lookup-service/sso-vcs").permitAll()
            //a replicator completing its pairing: ReplicatorController.pairReplicator checks its
            //client certificate and pairing cookie
            .antMatchers(HttpMethod.PATCH, "/replicators").permitAll()
            //the paths below are 'admin only', any other URL needs the EVERYONE role or a peer site's manager's
            .antMatchers("/api-client-auth/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/diagnostics/bundles/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/backups/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/diagnostics/health")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            //a peer site's manager reads the configuration (its id) when it cross-pairs replicators
            .antMatchers(HttpMethod.GET, "/config")
               .hasAnyRole(ArrayUtils.add(SecurityConst.ADMIN_GROUPS, SecurityConst.ROLE_MANAGER))
            .antMatchers(HttpMethod.GET, "/appliance/root-password-expired")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.GET, "/config/root-password-expired")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/config/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.PUT, "/config/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.DELETE, "/config/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/config/network/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/config/certificate")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/config/replicators/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/license")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/upgrade", "/upgrade/repository-url")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/os/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.GET, "/os/account-lockout")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/diagnostics/loglevels")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/**")
               .hasAnyRole(SecurityConst.ROLE_EVERYONE, SecurityConst.ROLE_MANAGER)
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
         // every login attempt is posted as a session login event
         .addFilterBefore(com.vmware.h4.common.config.SecurityConfig.jsonAuthFilter(authMgr, randomUtil, mapper,
               (token, result, error) -> eventsService.postEvent(
                     () -> eventsService.buildSessionLoginEvent(token, result, error))),
               UsernamePasswordAuthenticationFilter.class)
         .addFilterBefore(com.vmware.h4.common.config.SecurityConfig.certFilter(authMgr), JsonCredentialsAuthenticationFilter.class)
         //sets the trace id to mdc
         .addFilterAfter(new H4TraceFilter(securityHolder), SecurityContextPersistenceFilter.class)
         .exceptionHandling()
            .authenticationEntryPoint(new Http401AuthenticationEntryPoint("Session Cookie Required"));

      // Checked after the rest of the chain is built; when ui.allow.from gives no rules, no UI
      // access filter is added at all.
      if (UiAccessControlFilter.UISourceIpAuthorizer.hasRules(uiAllowFrom)) {
         // Placed before HttpRedirectFilter, the same anchor used by the Angular routing and
         // exception filters.
         http.addFilterBefore(new UiAccessControlFilter(uiAllowFrom), HttpRedirectFilter.class);
      }
   }
}
