/*
 * Spring Security provider that logs a user in from a VcCloneToken mapping VC UUID strings to
 * session clone tickets. It first requires that the tickets cover exactly the VCs registered in
 * the lookup service. It then clones a session on each VC, requiring the same user everywhere. On
 * the first VC it also resolves the user's SSO groups into authorities, using an admin token
 * obtained with configured credentials. For each VC it records the plugin servers declared by the
 * plugin extension, returning all of this as details on a username/password token.
 */
package com.vmware.h4.clientauth;

import com.vmware.h4.common.api.OnpremPluginServerInfo;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.spring.security.creds.token.VcCloneToken;
import com.vmware.util.HashUtil;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.version.version11;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.client.Authenticator;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.http.ShaThumbprintVerifier;
import com.vmware.vlsi.client.sso.LookupSvcConnection;
import com.vmware.vlsi.client.sso.SsoAdminConnection;
import com.vmware.vlsi.client.sso.SsoAdminServiceAuthenticator;
import com.vmware.vlsi.client.sso.StsService;
import com.vmware.vlsi.client.sso.explorer.VcLsExplorer;
import com.vmware.vlsi.client.sso.explorer.VcRegistration;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.client.vc.VcFactory;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class VcCloneTicketSsoAuthenticationProvider implements AuthenticationProvider {

   private static final Logger logger =
         LoggerFactory.getLogger(VcCloneTicketSsoAuthenticationProvider.class);

   private final SimpleContext context;
   private final Supplier<SsoInfo> ssoInfoSupplier;
   private final Supplier<SsoCredentials> ssoCredentialsSupplier;
   /**
    * Converts the user's nested SSO groups into granted authorities; overridePrincipal, when
    * present, replaces the principal name in the result.
    */
   private final Function<Group[], Collection<? extends GrantedAuthority>> authoritySupplier;
   private final Supplier<Optional<String>> overridePrincipal;

   public VcCloneTicketSsoAuthenticationProvider(
         SimpleContext context,
         Supplier<SsoInfo> ssoInfoSupplier,
         Supplier<SsoCredentials> ssoCredentialsSupplier,
         Function<Group[], Collection<? extends GrantedAuthority>> authoritySupplier,
         Supplier<Optional<String>> overridePrincipal) {
      this.context = context;
      this.ssoInfoSupplier = ssoInfoSupplier;
      this.ssoCredentialsSupplier = ssoCredentialsSupplier;
      this.authoritySupplier = authoritySupplier;
      this.overridePrincipal = overridePrincipal;
   }

   @Override public Authentication authenticate(Authentication authentication) throws AuthenticationException {

      // The cast relies on supports having limited this provider to VcCloneToken.
      VcCloneToken cloneToken = (VcCloneToken) authentication;
      // Keys are VC UUID strings and values are the clone tickets for those VCs.
      Map<String, String> tokenByVc = (Map<String, String>) cloneToken.getCredentials();

      SsoInfo info = ssoInfoSupplier.get();
      Set<VcRegistration> vcs;
      // The lookup service connection is closed as soon as the registered VCs are listed.
      try (LookupSvcConnection ls = info.getLsFactory().acquire(info.getLsSettings())) {
         vcs = new VcLsExplorer(ls.getServiceRegistration()).list();
      }
      Set<UUID> foundVcGuids = vcs.stream().map(vc -> vc.getUuid()).collect(Collectors.toSet());
      // A key that is not a valid UUID makes UUID.fromString throw IllegalArgumentException before
      // any VC is contacted.
      Set<UUID> suppliedVcGuids = tokenByVc.keySet().stream().map(uuidStr -> UUID.fromString(uuidStr)).collect(Collectors.toSet());
      // Exact set equality is required: with VCs A and B registered, a token for only A, or for A,
      // B and C, is rejected.
      if (!foundVcGuids.equals(suppliedVcGuids)) {
         throw new BadCredentialsException("Login failed - Missing VC clone ticket");
      }

      PrincipalId principal = null;
      Collection<? extends GrantedAuthority> authorities = null;
      Map<String, Set<OnpremPluginServerInfo>> siteDetails = new HashMap<>();
      for (VcRegistration vc : vcs) {
         try (VcConnection vcConn = acquireVcClient(vc)) {
            UserSession userSession =
                  vcConn.getSessionManager().cloneSession(
                        tokenByVc.get(vc.getUuid().toString()));
            // session user names have the form DOMAIN\\user
            String[] parts = userSession.getUserName().split("\\\\");
            String userDomain = parts[0];
            String userName = parts[1];

            // Only the first VC determines the principal and authorities; later VCs are just
            // checked against them.
            if (principal == null) {
               principal = new PrincipalId(userName, userDomain);
               StsService stsService = new StsService(info.getStsEndpoint(), info.getStsCerts());
               SsoCredentials credentials = ssoCredentialsSupplier.get();
               if (credentials == null) {
                  throw new BadCredentialsException("No available SSO credentials.");
               }
               // Group discovery uses a bearer token for the configured SSO account, not the
               // user's own credentials.
               SamlToken adminSsoToken = stsService.acquireBearer(credentials.ssoUser, credentials.ssoPassword);

               VlsiSettings ssoSettings = info.getSsoSettings()
                     .setAuthenticator(new SsoAdminServiceAuthenticator(null, adminSsoToken));

               try (SsoAdminConnection ssoAdmin = info.getSsoFactory().acquire(ssoSettings)) {
                  PrincipalDiscoveryService principalDiscoveryService = ssoAdmin.getPrincipalDiscoveryService();
                  Group[] discoveredGroups = principalDiscoveryService.findNestedParentGroups(new PrincipalId(userName, userDomain));
                  if (discoveredGroups == null) {
                     throw new BadCredentialsException("User " + userName + "@" + userDomain + " doesn't belong to any sso groups.");
                  }
                  authorities = authoritySupplier.apply(discoveredGroups);
               }
            } else if (!principal.getName().equalsIgnoreCase(userName)
                  || !principal.getDomain().equalsIgnoreCase(userDomain)) {
               throw new BadCredentialsException("Login failed - User not authorized");
            }
            ExtensionManager extensionManager = vcConn.getExtensionManager();
            Extension extension = extensionManager.findExtension("com.vmware.vcda.plugin");
            Set<OnpremPluginServerInfo> pluginServers = new HashSet<>();
            for (Extension.ServerInfo serverInfo : extension.getServer()) {
               String apiEndpoint = serverInfo.getUrl();
               // A server type such as "x:7" yields type "x" and instance id "7"; a type without a
               // colon throws and fails the login.
               String[] typeAndId = serverInfo.getType().split(":");
               String type = typeAndId[0];
               String instanceId = typeAndId[1];
               String description = serverInfo.getDescription().getSummary();
               // The plugin manifest is a client entry whose URL starts with the server URL and
               // ends in ".json"; if several match, any one may be chosen.
               Optional<Extension.ClientInfo> clientFound =
                     Arrays.stream(extension.getClient())
                           .filter(c -> c.getUrl().startsWith(apiEndpoint) && c.getUrl().endsWith(".json")).findAny();
               if (clientFound.isEmpty()) {
                  logger.warn("No ClientInfo found for " + type + ":" + instanceId);
               } else {
                  Extension.ClientInfo clientInfo = clientFound.get();
                  String pluginUrl = clientInfo.getUrl();
                  String version = clientInfo.getVersion();
                  OnpremPluginServerInfo pluginInfo =
                        new OnpremPluginServerInfo(instanceId, type, version,
                              apiEndpoint, pluginUrl, description);
                  pluginServers.add(pluginInfo);
               }
            }
            // A VC whose servers have no matching client entry is still recorded, with an empty
            // set.
            siteDetails.put(vc.getUuid().toString(), pluginServers);
         } catch (Exception e) {
            throw new BadCredentialsException("Login failed - Unable to clone VC session", e);
         }
      }
      // This can only happen when no VCs are registered and the token is empty, since the set
      // check above passed.
      if (principal == null) {
         throw new BadCredentialsException("Login failed - Unable to determine principal");
      }
      String user = principal.getName() + "@" + principal.getDomain();
      UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(
            overridePrincipal.get().orElse(user), "<censored>", authorities);
      // The details always carry the real name@domain user, even when the principal is overridden.
      result.setDetails(new OnpremPluginServersByVc(siteDetails, user));
      return result;
   }

   @Override
   public boolean supports(Class<?> authentication) {
      return VcCloneToken.class.isAssignableFrom(authentication);
   }

   protected VcConnection acquireVcClient(VcRegistration vcReg) {
      // Only the first SSL trust entry is used; its SHA-512 hash pins the certificate the VC
      // connection will accept.
      String trust = vcReg.getSslTrust()[0];
      byte[] encodedCert = Base64.getDecoder().decode(trust);
      HashUtil hashUtil = new HashUtil();
      VlsiSettings vcSettings = context.makeVcSettings(
            vcReg.getServiceUrl().getHost(),
            null, null, new ShaThumbprintVerifier(hashUtil.sha512(encodedCert), hashUtil));
      // The connection is set up with a fresh Authenticator and the version11 API binding; the
      // user session is obtained afterwards by cloning the ticket.
      vcSettings = vcSettings
            .setAuthenticator(new Authenticator())
            .setHttpSettings(vcSettings.getHttpSettings().setVersion(version11.class));
      return new VcFactory().acquire(vcSettings);
   }

   /**
    * Authentication details mapping each VC UUID string to its plugin servers, along with the
    * authenticated user as name@domain.
    */
   public static class OnpremPluginServersByVc {
      public final Map<String, Set<OnpremPluginServerInfo>> pluginServersByVcUuid;
      public final String principal;

      public OnpremPluginServersByVc(Map<String, Set<OnpremPluginServerInfo>> pluginServersByVcUuid, String principal) {
         this.pluginServersByVcUuid = pluginServersByVcUuid;
         this.principal = principal;
      }
   }
}
