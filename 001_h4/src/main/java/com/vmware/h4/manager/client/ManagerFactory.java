/*
 * Plugs ManagerClient creation into H4ClientFactory. Each client is built from the settings' base
 * URI, the given HTTP client and cookie store, and the factory's converter and headers supplier.
 */
package com.vmware.h4.manager.client;

import com.vmware.h4.common.H4ClientFactory;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class ManagerFactory extends H4ClientFactory<ManagerClient, ManagerSettings> {

    @Override
    protected ManagerClient mkClient(ManagerSettings managerSettings, CloseableHttpClient client, CookieStore cs) {
        return new ManagerClient(managerSettings.baseURI, client, cs, null,
           errorDeserializer(converter), headersSupplier, converter);
    }
}
