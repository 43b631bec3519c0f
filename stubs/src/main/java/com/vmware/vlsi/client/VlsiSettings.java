// Stand-in for the virtualization manager client library's connection settings (HTTP settings and the authenticator).
package com.vmware.vlsi.client;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vlsi.client.http.HttpSettings;
import com.vmware.vlsi.client.sso.ServiceEndpoint;

import java.util.Objects;

public class VlsiSettings {
   private final Object configFactory;
   private final HttpSettings httpSettings;
   private final Authenticator authenticator;

   public VlsiSettings(Object configFactory, HttpSettings httpSettings, Authenticator authenticator) {
      this.configFactory = configFactory;
      this.httpSettings = httpSettings;
      this.authenticator = authenticator;
   }

   public Object getConfigFactory() { return configFactory; }
   public HttpSettings getHttpSettings() { return httpSettings; }
   public Authenticator getAuthenticator() { return authenticator; }

   public VlsiSettings setHttpSettings(HttpSettings httpSettings) {
      return new VlsiSettings(configFactory, httpSettings, authenticator);
   }

   public VlsiSettings setAuthenticator(Authenticator authenticator) {
      return new VlsiSettings(configFactory, httpSettings, authenticator);
   }

   public VlsiSettings setSslContext(Object sslContext, ThumbprintVerifier verifier) {
      return setHttpSettings(httpSettings.setThumbprintVerifier(verifier));
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof VlsiSettings && Objects.equals(httpSettings, ((VlsiSettings) o).httpSettings)
            && Objects.equals(authenticator, ((VlsiSettings) o).authenticator);
   }

   @Override
   public int hashCode() {
      return Objects.hash(httpSettings, authenticator);
   }

   // Points these settings at a service found in the lookup service.
   public VlsiSettings updateFrom(ServiceEndpoint endpoint) {
      return setHttpSettings(httpSettings.setUri(endpoint.getUri()));
   }
}
