/*
 * Builds cloud client settings and acquires clients from a shared resource factory for a given API
 * URL. Every variant starts from mkTemplate and then attaches one authenticator: organization user
 * and password, a VCD API token with its org, or an existing session cookie. When a thumbprint is
 * given, trust is pinned to that certificate hash through ShaTrustManager, paired with a no-op
 * hostname verifier.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.cloud.client.security.VcdApiTokenAuthenticator;
import com.vmware.h4.cloud.client.security.VcloudCredentialsAuthenticator;
import com.vmware.h4.replicator.api.vcloud.CloudAuthRequest;
import com.vmware.h4.replicator.api.vcloud.CloudCredentials;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.resource.ResourceFactory;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.spring.security.SessionStealingAuthenticator;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class CloudConnector {

   @Autowired
   protected CloudRepo cloudRepo;

   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil hashUtil;

   @Autowired
   protected ClientCertificate clientCertificate;

   @Autowired
   protected ResourceFactory<CloudClient, CloudSettings> cloudFactory;

   /**
    * Builds settings from org credentials and hands back a client from the factory for the caller
    * to close.
    */
   public CloudClient acquire(URI apiUrl, String thumbprint, String orgUser, String orgPassword) {
      CloudSettings settings = getSettings(apiUrl, thumbprint, orgUser, orgPassword);
      return cloudFactory.acquire(settings);
   }

   public CloudClient acquire(URI apiUrl, String thumbprint, CloudCredentials cloudCredentials) {
      CloudSettings settings;
      // Credential types are checked in this order; a request that is neither VCD credentials nor
      // an API token is rejected with a RuntimeException before any client is acquired.
      if (cloudCredentials.isVcdCredentials()) {
         CloudCredentials.VcdCredentialsRequest credentials = cloudCredentials.asVcdCredentials();
         settings = getSettings(apiUrl, thumbprint, credentials.orgUser, credentials.orgPassword);
      } else if (cloudCredentials.isApiTokenRequest()) {
         // The API token and its org go to VcdApiTokenAuthenticator; this branch uses no user name
         // or password.
         settings = mkTemplate(apiUrl, thumbprint)
                 .withAuthenticator(new VcdApiTokenAuthenticator(cloudCredentials.asApiTokenRequest().apiToken, cloudCredentials.asApiTokenRequest().org));
      } else {
         // should never happen, but who knows
         throw new RuntimeException("Unknown type of credentials");
      }

      return cloudFactory.acquire(settings);
   }

   public CloudClient acquire(CloudDetails cloudDetails, CloudAuthRequest request) {
      CloudSettings settings = getSettings(cloudDetails, request.orgUser, request.orgPassword);
      return cloudFactory.acquire(settings);
   }

   /**
    * The string is used as a session cookie through SessionStealingAuthenticator, which reuses an
    * existing session rather than logging in again.
    */
   public CloudClient acquire(CloudDetails cloudDetails, String sessionCookie) {
      return cloudFactory.acquire(getSettings(cloudDetails, sessionCookie));
   }

   public CloudSettings getSettings(CloudDetails cloudDetails, String orgUser, String orgPassword) {
      // The stored apiUrl is parsed with URI.create, so a malformed value raises
      // IllegalArgumentException here.
      return getSettings(URI.create(cloudDetails.apiUrl), cloudDetails.thumbprint, orgUser, orgPassword);
   }

   public CloudSettings getSettings(CloudDetails cloudDetails, String sessionCookie) {
      CloudSettings settings = mkTemplate(URI.create(cloudDetails.apiUrl), cloudDetails.thumbprint);
      return settings.withAuthenticator(new SessionStealingAuthenticator(sessionCookie));
   }

   public CloudSettings getSettings(URI apiUrl, String thumbprint, String orgUser, String orgPassword) {
      CloudSettings settings = mkTemplate(apiUrl, thumbprint);
      return settings.withAuthenticator(new VcloudCredentialsAuthenticator(orgUser, orgPassword));
   }

   /**
    * Shared starting point for every settings builder in this class; the numeric and null
    * constructor arguments are the same for every cloud.
    */
   public CloudSettings mkTemplate(URI apiUrl, String thumbprint) {
      CloudSettings settings = new CloudSettings(apiUrl, 30_000, 1,
              null,
              null, null, null);

      // A blank or null thumbprint leaves the settings without withTrust, so no thumbprint pinning
      // applies.
      if (StringUtils.isNotBlank(thumbprint)) {
         settings = settings.withTrust(new NoopHostnameVerifier(), new ShaTrustManager(thumbprint, hashUtil));
      }

      return settings;
   }
}
