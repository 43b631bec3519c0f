/*
 * Builds connections to vCenter endpoints that the lookup service resolves by vCenter id. Every
 * settings object starts from vcTemplate, updated with the endpoint and the default timeout.
 * vcAuthSettings then adds SSO token authentication for the peer of the current client-certificate
 * login, while acquireMonitoringSettings adds a stored manager's local credentials. The "Latest"
 * variants first open a short-lived probe connection with the plain VcFactory to read the server's
 * API version. They then reconnect through the injected factory using the binding class registered
 * for that version. acquireVcDatastoreClient builds a REST client for the vCenter folder path that
 * reuses an open vCenter session cookie.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.exceptions.common.FailedToCreateLookupServiceGateway;
import com.vmware.h4.replicator.api.exceptions.FailedToAcquireVcConnection;
import com.vmware.h4.replicator.api.exceptions.ManagerNotFoundException;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.model.AuthenticatedUserDetails;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.http.UriHelper;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.json.RestFactory;
import com.vmware.rest.client.security.CustomTrustManager;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationToken;
import com.vmware.util.CertUtil;
import com.vmware.vim.binding.vim.version.versions;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.http.HttpSettings;
import com.vmware.vlsi.client.sso.HokStsService;
import com.vmware.vlsi.client.sso.LsException;
import com.vmware.vlsi.client.sso.LsGateway;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.client.sso.tokenstore.NoTokenException;
import com.vmware.vlsi.client.sso.tokenstore.TokenInfo;
import com.vmware.vlsi.client.sso.tokenstore.TokenRetriever;
import com.vmware.vlsi.client.sso.tokenstore.TokenStore;
import com.vmware.vlsi.client.vc.CredentialsVcAuth;
import com.vmware.vlsi.client.vc.SsoVcAuth;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.client.vc.VcFactory;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class VcConnector {
   private static final Logger log = LoggerFactory.getLogger(VcConnector.class);

   @Autowired protected RuntimeConfig runtimeConfig;
   @Autowired protected ResourceFactory<VcConnection,VlsiSettings> vcFactory;
   @Autowired @Qualifier("vcTemplate") protected VlsiSettings vcTemplate;
   @Autowired protected PrivateKey privateKey;
   @Autowired protected X509Certificate clientCert;
   @Autowired protected TokenStore tokenStore;
   @Autowired protected ManagerRepo managerRepo;
   @Autowired protected SecretKeeper secretKeeper;

   /**
    * Applied instead of timeout by the HigherTimeout variants.
    */
   @Value("${vc.long.timeout:120000}")
   protected int longTimeout;

   /**
    * Applied to every settings object built in vcSettings and to the datastore REST client.
    */
   @Value("${vc.timeout:30000}")
   protected int timeout;

   /**
    * Used only to probe the API version and for anonymous connections, so those connections bypass
    * the injected vcFactory.
    */
   private final VcFactory vanillaVcFactory = new VcFactory();
   private final RestFactory datastoreVcFactory = new RestFactory();
   /**
    * Maps a version id string to its binding class. It is filled once in the static block and only
    * read afterwards.
    */
   private static Map<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>();

   private static final String FOLDER_PATH = "/folder";

   static {
      // Keyed by the versionId annotation value. If two classes shared an id, the later one in the
      // list would win.
      for (final Class<?> version : versions.VIM_VERSIONS_LIST) {
         classMap.put(version.getAnnotation(versionId.class).value(), version);
      }
   }

   /**
    * Uses the template's binding version without probing the server.
    */
   public VcConnection acquireVcConnection(final ServiceEndpoint endpoint) {
      final VlsiSettings vcSettings = vcAuthSettings(endpoint);
      return vcFactory.acquire(vcSettings);
   }

   // Detect VC protocol version and return an appropriate VC connection.
   public VcConnection acquireVcConnectionLatest(final ServiceEndpoint endpoint) {
      return acquireVcConnectionLatest(vcAuthSettings(endpoint));
   }

   // Detect VC protocol version and return an appropriate VC connection.
   public VcConnection acquireVcConnectionLatest(final VlsiSettings vcSettings) {
      Class<?> versionClass;
      // The probe connection is closed as soon as the version is read. A failure to connect here
      // propagates.
      try (VcConnection vcConnection = vanillaVcFactory.acquire(vcSettings)) {
         final String version = vcConnection.getApiVersion();
         versionClass = getVersionClass(version);
      }
      HttpSettings httpSettings = vcSettings.getHttpSettings();
      // The settings returned by each setter are the ones passed on, so reassigning keeps the
      // version change.
      httpSettings = httpSettings.setVersion(versionClass);
      VlsiSettings vcSettingsVersion = vcSettings.setHttpSettings(httpSettings);
      return vcFactory.acquire(vcSettingsVersion);
   }

   /**
    * A null version, or one missing from classMap such as a newer server's id, falls back to
    * VIM_VERSION_NEWEST.
    */
   public Class<?> getVersionClass(final String version) {
      if (version == null) {
         return versions.VIM_VERSION_NEWEST;
      }
      return classMap.getOrDefault(version, versions.VIM_VERSION_NEWEST);
   }

   public X509Certificate[] vcCertificates(final String vcId) {
      return vcServiceEndpoint(vcId).getCerts();
   }

   /**
    * Trusts the given vCenter certificates, as the lookup service lists them, without checking their dates.
    */
   public static CustomTrustManager trustManager(final X509Certificate[] certificates) {
      return new CustomTrustManager(false, Arrays.stream(certificates).map(c -> CertUtil.toPem(c, true)).toArray(String[]::new));
   }

   public VlsiSettings acquireMonitoringSettings(final UUID managerId, final String vcId) {
      return acquireMonitoringSettings(managerId, vcSettings(vcId));
   }

   public VlsiSettings acquireMonitoringSettings(final UUID managerId, final ServiceEndpoint endpoint) {
      VlsiSettings vcSettings = vcSettings(endpoint);
      return acquireMonitoringSettings(managerId, vcSettings);
   }

   /**
    * Throws ManagerNotFoundException for an unknown id. The stored password is decrypted on every
    * call, and the locale is "en".
    */
   public VlsiSettings acquireMonitoringSettings(final UUID managerId, final VlsiSettings vcSettings) {
      ManagerPeer manager =
            managerRepo
                  .findById(managerId)
                  .orElseThrow(() -> new ManagerNotFoundException(managerId.toString()));

      return vcSettings.setAuthenticator(new CredentialsVcAuth(manager.localUser, secretKeeper.decrypt(manager.localPassword), "en"));
   }

   public VcConnection acquireMonitoringConnectionLatest(final UUID managerId, final String vcId) {
      return acquireVcConnectionLatest(acquireMonitoringSettings(managerId, vcId));
   }

   /**
    * Same as acquireMonitoringConnectionLatest except that longTimeout replaces the default
    * timeout.
    */
   public VcConnection acquireMonitoringConnectionLatestHigherTimeout(final UUID managerId, final String vcId) {
      VlsiSettings settings = acquireMonitoringSettings(managerId, vcId);
      final HttpSettings httpSettings = settings.getHttpSettings();
      settings = settings.setHttpSettings(httpSettings.setTimeout(longTimeout));
      return acquireVcConnectionLatest(settings);
   }

   public VcConnection acquireMonitoringConnectionLatest(final UUID managerId, final ServiceEndpoint endpoint) {
      final VlsiSettings settings = acquireMonitoringSettings(managerId, endpoint);
      return acquireVcConnectionLatest(settings);
   }

   public VcConnection acquireMonitoringConnection(final UUID managerId, final String vcId) {
      return vcFactory.acquire(acquireMonitoringSettings(managerId, vcId));
   }

   /**
    * Unlike the Latest variants, this uses the template's binding version without probing.
    */
   public VcConnection acquireMonConnHigherTimeout(final UUID managerId, final String vcId) {
      VlsiSettings settings = acquireMonitoringSettings(managerId, vcId);
      return vcFactory.acquire(settings.setHttpSettings(settings.getHttpSettings().setTimeout(longTimeout)));
   }

   public VcConnection acquireMonitoringConnection(final UUID managerId, final ServiceEndpoint endpoint) {
      final VlsiSettings settings = acquireMonitoringSettings(managerId, vcSettings(endpoint));
      return vcFactory.acquire(settings);
   }

   /**
    * Settings carry no authenticator. Both the probe and the returned connection come from the
    * plain factory.
    */
   public VcConnection acquireAnonymousConnection(final String vcId) {
      VlsiSettings vcSettings = vcSettings(vcId);
      Class<?> versionClass;
      try (VcConnection vcConnection = vanillaVcFactory.acquire(vcSettings)) {
         final String version = vcConnection.getApiVersion();
         versionClass = getVersionClass(version);
      }
      HttpSettings httpSettings = vcSettings.getHttpSettings();
      httpSettings = httpSettings.setVersion(versionClass);
      VlsiSettings vcSettingsVersion = vcSettings.setHttpSettings(httpSettings);
      return vanillaVcFactory.acquire(vcSettingsVersion);
   }

   /**
    * Any failure, including a lookup or authentication error, surfaces as
    * FailedToAcquireVcConnection.
    */
   public VcConnection acquire(String vcId) {
      return acquire(vcId, this::acquireVcConnection);
   }

   public VcConnection acquireLatest(String vcId) {
      return acquire(vcId, this::acquireVcConnectionLatest);
   }

   /**
    * Unlike acquireLatest, errors from building settings or connecting propagate unwrapped. Only
    * lookup-service errors are converted, inside vcServiceEndpoint.
    */
   public VcConnection acquireLatestHigherTimeout(final String vcId) {
      final ServiceEndpoint vcServiceEndpoint = vcServiceEndpoint(vcId);
      VlsiSettings vlsiSettings = vcAuthSettings(vcServiceEndpoint);
      final HttpSettings httpSettings = vlsiSettings.getHttpSettings().setTimeout(longTimeout);
      vlsiSettings = vlsiSettings.setHttpSettings(httpSettings);
      return acquireVcConnectionLatest(vlsiSettings);
   }

   protected LsGateway getLsGateway() {
      if (runtimeConfig.lsGateway() == null) {
         log.error("Lookup service address not configured");
         throw new FailedToCreateLookupServiceGateway();
      }

      return runtimeConfig.lsGateway();
   }

   /**
    * getLsGateway runs inside the try, so even a missing gateway is reported as
    * FailedToAcquireVcConnection.
    */
   private VcConnection acquire(final String vcId, Function<ServiceEndpoint, VcConnection> acquireConnection) {
      try {
         ServiceEndpoint endpoint = getLsGateway().findVc(vcId);
         return acquireConnection.apply(endpoint);
      } catch (Exception e) {
         log.debug("Unable to connect to VC {}", vcId, e);
         throw new FailedToAcquireVcConnection(vcId);
      }
   }

   /**
    * Only LsException is converted here, so FailedToCreateLookupServiceGateway reaches the caller
    * unchanged.
    */
   protected ServiceEndpoint vcServiceEndpoint(final String vcId) {
      try {
         ServiceEndpoint endpoint = getLsGateway().findVc(vcId);
         return endpoint;
      } catch (LsException e) {
         log.debug("Unable to connect to VC {}", vcId, e);
         throw new FailedToAcquireVcConnection(vcId);
      }
   }

   public VcConnection acquire(final VlsiSettings vcSettings) {
      return vcFactory.acquire(vcSettings);
   }

   public RestClient acquireVcDatastoreClient(final String vcId, final VcConnection vcConnection) {
      ServiceEndpoint vcServiceEndpoint = vcServiceEndpoint(vcId);
      // Scheme and host come from the endpoint, but the port is always 443 whatever the endpoint
      // states.
      URI uri = UriHelper.mkUri(vcServiceEndpoint.getUri().getScheme(), vcServiceEndpoint.getUri().getHost(), 443, FOLDER_PATH);
      X509Certificate[] certificates = vcServiceEndpoint.getCerts();
      CustomTrustManager trustManager = trustManager(certificates);
      // Server certificates are checked against the endpoint's lookup-service certificates, while
      // host names are not checked.
      RestSettings httpClientSettings =
            new RestSettings(
                  uri,
                  timeout,
                  1,
                  new NoopHostnameVerifier(),
                  null,
                  trustManager,
                  null);
      RestClient restClient = datastoreVcFactory.acquire(httpClientSettings);
      HeadersSupplier headersSupplier = restClient.defaultHeadersSupplier;
      // The session id is read on each request, so the vCenter connection must stay open for as
      // long as this client is used.
      restClient = restClient.withHeadersSupplier(() -> {
            Map<String, List<String>> headers = headersSupplier.get();
            String cookie = vcConnection.getProtocolBinding().getSession().getId();
            headers.put("Cookie", List.of("vmware_soap_session=" + cookie));
            return headers;
         }
      );
      return restClient;
   }

   protected VlsiSettings vcSettings(final String vcId) {
      return vcSettings(vcServiceEndpoint(vcId));
   }

   protected VlsiSettings vcSettings(final ServiceEndpoint endpoint) {
      VlsiSettings vlsiSettings = vcTemplate.updateFrom(endpoint);
      return vlsiSettings.setHttpSettings(vlsiSettings.getHttpSettings().setTimeout(timeout));
   }

   protected VlsiSettings vcAuthSettings(final ServiceEndpoint endpoint)
   {
      // Requires the current thread's security context to hold a ClientCertAuthenticationToken
      // whose details are AuthenticatedUserDetails.
      final ClientCertAuthenticationToken token =
         (ClientCertAuthenticationToken) SecurityContextHolder
            .getContext().getAuthentication();

      final AuthenticatedUserDetails details = (AuthenticatedUserDetails) token.getDetails();
      TokenInfo tokenInfo = null;
      try {
         // Tokens are keyed by the peer's local user. On the first miss a retriever is registered
         // and the lookup retried. A second NoTokenException propagates.
         tokenInfo = tokenStore.retrieveTokenInfo(details.peer.localUser);
      } catch (final NoTokenException e) {
         tokenStore.addSite(
            details.peer.localUser,
            new SimpleTokenRetriever(
               privateKey,
               details.peer.localUser,
               secretKeeper.decrypt(details.peer.localPassword),
               runtimeConfig.ssoInfo().getStsEndpoint(),
               runtimeConfig.ssoInfo().getStsCerts(),
               clientCert));
         tokenInfo = tokenStore.retrieveTokenInfo(details.peer.localUser);
      }

      final SsoVcAuth auth =
         new SsoVcAuth(
            tokenInfo.getPrivateKey(),
            tokenInfo.getToken(),
            "en");

      final VlsiSettings vcSettings = vcSettings(endpoint).setAuthenticator(auth);
      return vcSettings;
   }

   /**
    * Obtains one bearer token at construction and returns it until it expires, then throws
    * NoTokenException. It never renews the token itself.
    */
   public static class SimpleTokenRetriever implements TokenRetriever {
      private final String username;
      private final TokenInfo tokenInfo;

      public SimpleTokenRetriever(
         final PrivateKey privateKey,
         final String username,
         final String password,
         final ServiceEndpoint stsEndpoint,
         final X509Certificate[] stsCerts,
         final X509Certificate clientCert)
      {
         this.username = username;
         // The token is fetched eagerly, so constructing this contacts the STS, and an STS failure
         // is thrown from the constructor.
         this.tokenInfo = mkTokenInfo(privateKey, username, password, stsEndpoint, stsCerts, clientCert);
      }

      protected TokenInfo mkTokenInfo(
         final PrivateKey privateKey,
         final String username,
         final String password,
         final ServiceEndpoint stsEndpoint,
         final X509Certificate[] stsCerts,
         final X509Certificate clientCert)
      {
         final HokStsService sts = new HokStsService(stsEndpoint, stsCerts, privateKey, clientCert);
         return new TokenInfo(
            privateKey,
            sts.acquireBearerToken(
               username,
               password,
               new TokenSpec.Builder(20L).createTokenSpec()));
      }

      @Override
      public TokenInfo retrieveToken() {
         // Expiry is checked against the current clock on every call.
         if (tokenInfo.getToken().getExpirationTime().before(new Date())) {
            throw new NoTokenException(username);
         }
         return tokenInfo;
      }

      @Override
      public TokenInfo retrieveDelegatedToken(String delegateTo)
      {
         throw new UnsupportedOperationException(
            "SimpleTokenRetriever cannot retrieve delegated tokens");
      }

      @Override
      public void shutdown()
      {
      }
   }

}
