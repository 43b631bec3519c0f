/*
 * Talks to a tunnel appliance's configuration API over REST: reads whether root's password has
 * expired, sets a new root password and points the appliance at a lookup service. Each public
 * method builds connection settings through toSettings and opens its own TNexusClient for a single
 * exchange. The client is closed by try-with-resources, so no client or connection state is kept
 * between calls.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.config.ConfigureTunnelLsRequest;
import com.vmware.h4.cloud.api.config.TunnelConnectionSettings;
import com.vmware.h4.cloud.client.TunnelFactory;
import com.vmware.h4.common.api.ChangeRootPasswordRequest;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.tunnel.TunnelSettingsProvider;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.spring.security.creds.ApplianceCredentialsAuthenticator;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.util.HashUtil;
import com.vmware.va.security.RootPasswordExpired;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides methods to change the root password and the lookup service of a tunnel appliance.
 *
 */
@Service
public class TunnelService {

   @Autowired
   protected TunnelSettingsProvider tunnelSettingsProvider;

   @Autowired
   protected HashUtil hashUtil;

   /**
    * Returns whether the current password of root has to be changed.
    */
   public RootPasswordExpired isRootPasswordExpired(TunnelConnectionSettings tunnel) {
      // A GET with no body or extra headers; the response is mapped straight into
      // RootPasswordExpired, and the client is closed before the value is returned.
      try (TNexusClient client = new TunnelFactory().acquire(toSettings(tunnel))) {
         return client.exchange(HttpMethod.GET,
                  "/config/root-password-expired",
                  null,
                  null,
                  RootPasswordExpired.class);
      }
   }

   /**
    * Sets the new password for root user on cloud appliance.
    */
   public void changeRootPassword(TunnelConnectionSettings tunnel, String secret) {
      // Logs in as root with the given secret rather than tunnel.rootPassword; only the API URL
      // and thumbprint are taken from tunnel.
      try (TNexusClient client = new TunnelFactory().acquire(
               toSettings(new TunnelConnectionSettings(tunnel.apiUrl,
                        tunnel.apiThumbprint,
                        secret)))) {
         // The body carries tunnel.rootPassword, while the secret is used both for the login and
         // for the Config-Secret header.
         ChangeRootPasswordRequest request = new ChangeRootPasswordRequest(tunnel.rootPassword);

         // Starts from the client's default headers and adds Config-Secret holding the same secret
         // as a single-value list.
         Map<String,List<String>> headers = client.defaultHeadersSupplier.get();
         headers.put("Config-Secret", Collections.singletonList(secret));

         client.exchange(HttpMethod.POST, "/config/root-password", request, headers, Void.class);
      }
   }

   /**
    * Changes the lookup service configured for the appliance.
    */
   public ConfigureLsResponse changeLookupService(ConfigureTunnelLsRequest request) {
      // Authenticates with the root password from the request itself; the lookup-service URL and
      // thumbprint go in the body instead.
      try (TNexusClient client = new TunnelFactory().acquire(
               toSettings(new TunnelConnectionSettings(request.apiUrl,
                        request.apiThumbprint,
                        request.rootPassword)))) {
         return client.exchange(HttpMethod.POST, "/config/lookup-service",
                  new ConfigureLsRequest(request.lsUrl,
                           request.lsThumbprint),
                  null, ConfigureLsResponse.class);
      }
   }

   /**
    * Takes base REST settings for the API URL from the provider, adds a ShaTrustManager built from
    * apiThumbprint and hashUtil, and signs in as user root with rootPassword.
    */
   private RestSettings toSettings(TunnelConnectionSettings tunnel) {
      return tunnelSettingsProvider.tunnelSettings(tunnel.apiUrl)
            .withTrustManager(new ShaTrustManager(tunnel.apiThumbprint, hashUtil))
            .withAuthenticator(new ApplianceCredentialsAuthenticator("root", tunnel.rootPassword));
   }
}
