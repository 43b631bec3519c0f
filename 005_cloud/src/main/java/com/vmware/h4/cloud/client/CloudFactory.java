/*
 * Plugs cloud-specific parts into the generic client factory: mkClient builds a CloudClient from
 * the settings' base URI, the given HTTP client and cookie store, and the factory's converter and
 * headers supplier. exceptionProvider supplies the cloud fault list.
 */
package com.vmware.h4.cloud.client;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.H4ClientFactory;
import com.vmware.rest.client.RestSettings;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class CloudFactory extends H4ClientFactory<CloudClient, CloudSettings> {

    @Override
    public CloudClient acquire(CloudSettings settings) {
        // The cast assumes the inherited acquire returns a CloudClient.
        return (CloudClient) super.acquire(settings);
    }

    @Override
    protected CloudClient mkClient(CloudSettings settings, CloseableHttpClient httpClient, CookieStore cookieStore) {
        return new CloudClient(settings.baseURI, httpClient, cookieStore, null, errorDeserializer(converter),
                        headersSupplier, converter);
    }

    public CloudClient _acquire(RestSettings settings) {
        // Wraps plain REST settings with no instance UUID, site or client id, so a client acquired
        // this way carries none of them.
        return acquire(new CloudSettings(settings, null, null, null));
    }

    @Override
    protected GenericServerExceptionProvider exceptionProvider() {
        return CloudExceptionProvider.instance();
    }
}
