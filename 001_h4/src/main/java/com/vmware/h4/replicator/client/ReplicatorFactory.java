/*
 * Builds ReplicatorClient instances for the generic H4 client factory, which supplies the HTTP
 * client and cookie store and keeps the converter and headers supplier shared by every client it
 * builds.
 */
package com.vmware.h4.replicator.client;

import com.vmware.h4.common.H4ClientFactory;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class ReplicatorFactory
        extends H4ClientFactory<ReplicatorClient, ReplicatorSettings> {



    @Override
    protected ReplicatorClient mkClient(ReplicatorSettings settings,
                                        CloseableHttpClient httpClient,
                                        CookieStore cookieStore) {
        // The base URI comes from the settings; the error deserializer is derived from the same
        // converter that is passed last, so error bodies and normal responses are decoded alike.
        return new ReplicatorClient(settings.baseURI,
                httpClient,
                cookieStore,
                null,
                errorDeserializer(converter),
                headersSupplier,
                converter);
    }
}
