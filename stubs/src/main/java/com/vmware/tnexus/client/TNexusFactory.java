// Stand-in for the tunnel engine's REST client factory: makes TNexusClient instances the way the project's
// other client factories do (its headers, error mapping and API version negotiation).
package com.vmware.tnexus.client;

import com.vmware.h4.common.H4ClientFactory;
import com.vmware.rest.client.RestSettings;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class TNexusFactory extends H4ClientFactory<TNexusClient, RestSettings> {

   @Override
   protected TNexusClient mkClient(RestSettings settings, CloseableHttpClient httpClient, CookieStore cookieStore) {
      return new TNexusClient(settings.baseURI, httpClient, cookieStore, null,
            errorDeserializer(converter), headersSupplier, converter);
   }
}
