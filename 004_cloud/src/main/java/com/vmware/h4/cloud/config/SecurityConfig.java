/*
 * Sets up Spring Security for the cloud API in two steps. configure(AuthenticationManagerBuilder)
 * registers the authentication providers. configure(HttpSecurity) builds the path rules and the
 * servlet filter chain around a JSON login filter that uses the manager those providers form.
 * CustomSecurityRepo loads and stores each request's security context instead of HTTP sessions,
 * which is why session creation is STATELESS. After a successful login, LoginSuccessHandler
 * records the vCD session in SessionRepo under the new session id, and SessionHolderFilter puts
 * each request's session id into SessionHolder until the chain returns.
 */
package com.vmware.h4.cloud.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.peer.PeerClientCertAuthenticationProvider;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.security.C4SecurityConst;
import com.vmware.h4.cloud.security.C4SourceIpAuthorizer;
import com.vmware.h4.cloud.security.MonitoringAuthenticationProvider;
import com.vmware.h4.cloud.security.SessionUtil;
import com.vmware.h4.cloud.security.VcloudApiTokenAuthenticationProvider;
import com.vmware.h4.cloud.security.VcloudCredentialsProvider;
import com.vmware.h4.cloud.security.VcloudCredsAuthenticationProvider;
import com.vmware.h4.cloud.security.VcloudJwtAuthenticationProvider;
import com.vmware.h4.cloud.security.VcloudSamlProvider;
import com.vmware.h4.cloud.security.VcloudSsoCredentialsProvider;
import com.vmware.h4.cloud.security.VcloudToken;
import com.vmware.h4.cloud.session.SessionHolder;
import com.vmware.h4.cloud.session.SessionRepo;
import com.vmware.h4.cloud.session.SessionService;
import com.vmware.h4.cloud.session.VcdSession;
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
import com.vmware.spring.security.creds.BasicSsoGroupAuthorityProvider;
import com.vmware.spring.security.creds.JsonCredentialsAuthenticationFilter;
import com.vmware.spring.security.session.CustomSecurityRepo;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * The cloud's API security: sessions (X-VCAV-Auth) through CustomSecurityRepo, login on POST
 * /sessions by vCD credentials, JWT or API token, by the appliance root credentials, SSO credentials
 * or SAML tokens (administrators), by replication monitoring and by peer client certificates.
 * It keeps the default order, after UiSecurityConfig's chain for the UI pages.
 */
@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig extends WebSecurityConfigurerAdapter {

   /** Roles of a peer site's requests. */
   protected static final String[] PEER_ROLES = {
         C4SecurityConst.ROLE_PEER_SYSTEM, C4SecurityConst.ROLE_PEER_IMPERSONATING, C4SecurityConst.ROLE_PEER_MONITORING};

   /** Roles that may change state outside the admin-only paths. */
   protected static final String[] USER_ROLES = {
         SecurityConst.ROLE_EVERYONE, C4SecurityConst.ROLE_PEER_SYSTEM, C4SecurityConst.ROLE_PEER_IMPERSONATING};

   /** Roles that may read: the users above plus the read-only monitoring roles. */
   protected static final String[] READ_ROLES = ArrayUtils.addAll(USER_ROLES,
         C4SecurityConst.ROLE_PEER_MONITORING, C4SecurityConst.ROLE_TENANT_MONITORING, C4SecurityConst.ROLE_PROVIDER_MONITORING);

   /**
    * This is read through suppliers below, so the SSO providers get whatever
    * runtimeConfig.ssoInfo() returns when they call the supplier, not a value taken when the chain
    * was built.
    */
   @Autowired
   protected RuntimeConfig runtimeConfig;

   /**
    * The client certificate and private key are handed to VcloudSsoCredentialsProvider through
    * suppliers, and the qualifiers select these beans by name.
    */
   @Autowired
   @Qualifier("clientCert")
   protected X509Certificate clientCert;

   @Autowired
   @Qualifier("privateKey")
   protected PrivateKey privateKey;

   /**
    * The scheduler given to VcloudSamlProvider, selected by name through the qualifier.
    */
   @Autowired
   @Qualifier("c4Scheduler")
   protected ScheduledExecutorService scheduler;

   @Autowired
   protected AppliancePasswordHelper appliancePasswordHelper;

   @Autowired
   protected ApiErrorProvider apiErrorProvider;

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   /**
    * Used together with runtimeConfig by PeerClientCertAuthenticationProvider.
    */
   @Autowired
   protected PeerRepo peerRepo;

   /**
    * Passed to the common jsonAuthFilter factory along with the manager and the mapper.
    */
   @Autowired
   protected RandomUtil randomUtil;

   /**
    * Loads and saves each request's security context. Its token() method and
    * SESSION_TOKEN_ATTRIBUTE also feed SessionHolderFilter and LoginSuccessHandler.
    */
   @Autowired
   protected CustomSecurityRepo customSecurityRepo;

   @Autowired
   protected DynamicCorsConfiguration dynamicCorsConfiguration;

   @Autowired
   protected H4SecurityHolder securityHolder;

   /**
    * Together with sessionUtil, this is given to the three providers built in configure: SAML, SSO
    * credentials and appliance credentials.
    */
   @Autowired
   protected C4SourceIpAuthorizer sourceIpAuthorizer;

   @Autowired
   protected SessionUtil sessionUtil;

   @Autowired
   protected SessionRepo sessionRepo;

   /**
    * Supplies the body of a successful login answer through LoginSuccessHandler.
    */
   @Autowired
   protected SessionService sessionService;

   /**
    * Receives the session login events that the login filter's callback posts.
    */
   @Autowired
   protected ManagementEventsService eventsService;

   @Autowired
   protected VcloudCredsAuthenticationProvider vcloudCredsAuthenticationProvider;

   @Autowired
   protected VcloudJwtAuthenticationProvider vcloudJwtAuthenticationProvider;

   @Autowired
   protected VcloudApiTokenAuthenticationProvider vcloudApiTokenAuthenticationProvider;

   @Autowired
   protected MonitoringAuthenticationProvider monitoringAuthenticationProvider;

   /**
    * Shared by the login filter, ExceptionHandlerFilter and LoginSuccessHandler.
    */
   @Autowired
   protected ObjectMapper mapper;

   @Autowired
   protected ServerRequestVersionProvider serverRequestVersionProvider;

   /**
    * Empty by default. UiAccessControlFilter is added only when UISourceIpAuthorizer finds rules
    * in this value.
    */
   @Value("${ui.allow.from:}")
   protected String uiAllowFrom;

   /**
    * The content security policy handed to AngularRoutingFilter, defaulting to the common
    * configuration's DEFAULT_CSP_VALUE.
    */
   @Value("${web.csp:" + com.vmware.h4.common.config.SecurityConfig.DEFAULT_CSP_VALUE + "}")
   protected String csp;

   /**
    * The largest request body that BoundedRequestFilter accepts; the default 10485760 is 10 × 1024
    * × 1024 bytes, or 10 MiB.
    */
   @Value("${http.requests.max-body:10485760}")
   protected long requestBodyMaxSize;

   /**
    * Spring's provider manager tries providers in the order they are added and returns the first
    * authentication one of them produces. So vCD users are tried before administrators and peers,
    * and reordering changes which provider handles a token that more than one of them supports.
    */
   @Override
   protected void configure(AuthenticationManagerBuilder auth) throws Exception {
      // The SSO credentials provider gets Optional::empty for one of its suppliers and a
      // BasicSsoGroupAuthorityProvider built from SecurityConst.ADMIN_GROUPS.
      auth
         // tenant and provider users of the local vCD
         .authenticationProvider(vcloudCredsAuthenticationProvider)
         .authenticationProvider(vcloudJwtAuthenticationProvider)
         .authenticationProvider(vcloudApiTokenAuthenticationProvider)
         // administrators, by SSO (configured through /config/lookup-service) or the appliance root
         .authenticationProvider(
            new VcloudSamlProvider(
               sourceIpAuthorizer,
               sessionUtil,
               20000L,
               () -> runtimeConfig.ssoInfo(),
               scheduler))
         .authenticationProvider(
            new VcloudSsoCredentialsProvider(
               sourceIpAuthorizer,
               sessionUtil,
               () -> runtimeConfig.ssoInfo(),
               () -> privateKey,
               () -> clientCert,
               Optional::empty,
               new BasicSsoGroupAuthorityProvider(SecurityConst.ADMIN_GROUPS)))
         .authenticationProvider(
            new VcloudCredentialsProvider(sourceIpAuthorizer, sessionUtil, appliancePasswordHelper))
         // on-prem replicators and paired cloud sites
         .authenticationProvider(monitoringAuthenticationProvider)
         .authenticationProvider(new PeerClientCertAuthenticationProvider(runtimeConfig, peerRepo));
   }

   @Override
   protected void configure(HttpSecurity http) throws Exception {

      // Built from the providers registered above and shared by the JSON login filter and the
      // certificate filter.
      final AuthenticationManager authMgr = authenticationManager();

      // The callback posts a session login event built from the attempt's token, result and error,
      // wrapped in a supplier that postEvent receives.
      final AbstractAuthenticationProcessingFilter loginFilter =
         com.vmware.h4.common.config.SecurityConfig.jsonAuthFilter(authMgr, randomUtil, mapper,
            (token, result, error) -> eventsService.postEvent(() -> eventsService.buildSessionLoginEvent(token, result, error)));
      // Replaces the filter's success handler, so a successful login goes through
      // LoginSuccessHandler, which records the vCD session before answering.
      loginFilter.setAuthenticationSuccessHandler(new LoginSuccessHandler(mapper));

      // HttpRedirectFilter sits before ChannelProcessingFilter, with AngularRoutingFilter and
      // ExceptionHandlerFilter placed before it. UrlRewriteFilter, ServerRequestVersionFilter and
      // BoundedRequestFilter then follow one another after ExceptionHandlerFilter. Spring rejects
      // placement relative to a filter class not yet registered, so each call must come after the
      // one that adds the filter it names. CSRF protection is off. Requests without authentication
      // on a protected path are answered by Http401AuthenticationEntryPoint with the message
      // "Session Cookie Required".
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
            //site to site calls
            .antMatchers("/private/**")
               .hasAnyRole(ArrayUtils.addAll(PEER_ROLES, SecurityConst.ADMIN_GROUPS))
            //a tenant tests its own org's e-mail settings (the handler checks the org)
            .antMatchers(HttpMethod.POST, "/config/notifications/orgs/*/test-email")
               .hasAnyRole(USER_ROLES)
            //the paths below are 'admin only'
            .antMatchers("/diagnostics/bundles/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers("/backups/**")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.POST, "/diagnostics/health")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
            .antMatchers(HttpMethod.GET, "/config")
               .hasAnyRole(SecurityConst.ADMIN_GROUPS)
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
            //an on-prem site registers its challenge tokens in its monitoring session
            .antMatchers(HttpMethod.POST, "/onprem-challenges/*")
               .hasAnyRole(ArrayUtils.addAll(USER_ROLES, C4SecurityConst.ROLE_PEER_MONITORING))
            //monitoring sessions read only; a bulk task poll reads too
            .antMatchers(HttpMethod.POST, "/tasks/poll")
               .hasAnyRole(READ_ROLES)
            .antMatchers(HttpMethod.GET, "/**")
               .hasAnyRole(READ_ROLES)
            .antMatchers("/**")
               .hasAnyRole(USER_ROLES)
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
         .addFilterBefore(loginFilter, UsernamePasswordAuthenticationFilter.class)
         .addFilterBefore(com.vmware.h4.common.config.SecurityConfig.certFilter(authMgr), JsonCredentialsAuthenticationFilter.class)
         //sets the trace id to mdc
         .addFilterAfter(new H4TraceFilter(securityHolder), SecurityContextPersistenceFilter.class)
         //the session id of the request for the vCD sessions kept in SessionRepo
         .addFilterAfter(new SessionHolderFilter(), SecurityContextPersistenceFilter.class)
         .exceptionHandling()
            .authenticationEntryPoint(new Http401AuthenticationEntryPoint("Session Cookie Required"));

      // Added only when UISourceIpAuthorizer.hasRules finds rules in uiAllowFrom, and placed
      // before HttpRedirectFilter, which the chain above has already registered.
      if (UiAccessControlFilter.UISourceIpAuthorizer.hasRules(uiAllowFrom)) {
         http.addFilterBefore(new UiAccessControlFilter(uiAllowFrom), HttpRedirectFilter.class);
      }
   }

   /**
    * Keeps the session id (the X-VCAV-Auth token) in SessionHolder while the request runs.
    */
   protected static class SessionHolderFilter extends OncePerRequestFilter {
      /**
       * As a OncePerRequestFilter, this runs once per request even when the request is forwarded
       * or included. The finally block clears the holder even when a later filter or the handler
       * throws, so the holder does not keep this request's id after the chain returns.
       */
      @Override
      protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
         SessionHolder.set(CustomSecurityRepo.token(request));
         try {
            chain.doFilter(request, response);
         } finally {
            SessionHolder.clear();
         }
      }
   }

   /**
    * Records the local vCD session of a new login (the user's own, or the system session an
    * administrator's login got) under the new session id, then answers the session details.
    */
   protected class LoginSuccessHandler extends com.vmware.h4.common.config.SecurityConfig.CustomResponseAuthenticationSuccessHandler {

      /**
       * The parent gets a function that ignores the authentication and returns
       * sessionService.get(), together with the mapper.
       */
      protected LoginSuccessHandler(ObjectMapper mapper) {
         super(auth -> sessionService.get(), mapper);
      }

      /**
       * SessionHolder is switched to the id in SESSION_TOKEN_ATTRIBUTE, because
       * SessionHolderFilter took its id from the request's own token rather than from this
       * attribute. When the attribute is absent, nothing is recorded and the parent still answers.
       */
      @Override
      public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                          Authentication authentication) throws IOException, ServletException {
         final Object sessionId = request.getAttribute(CustomSecurityRepo.SESSION_TOKEN_ATTRIBUTE);
         if (sessionId != null) {
            SessionHolder.set(sessionId.toString());
            // The vCD token is either the authentication itself or, failing that, its details. Any
            // other authentication leaves it null, and no vCD session is recorded.
            final VcloudToken vcdToken = authentication instanceof VcloudToken ? (VcloudToken) authentication
                  : authentication.getDetails() instanceof VcloudToken ? (VcloudToken) authentication.getDetails() : null;
            if (vcdToken != null) {
               // A VcloudToken here must carry VcloudDetails, since other details would make this
               // cast throw before anything is stored.
               final VcloudToken.VcloudDetails details = (VcloudToken.VcloudDetails) vcdToken.getDetails();
               // Stores the user, org and access token as a VcdSession under the new session id
               // and the token's site.
               sessionRepo.extend(sessionId.toString(), vcdToken.getSite(),
                     new VcdSession(details.user, details.org, details.accessToken));
            }
         }
         // Runs whether or not a vCD session was recorded, so logins without a session id or a vCD
         // token are answered the same way.
         super.onAuthenticationSuccess(request, response, authentication);
      }
   }
}
