// Stand-in for the REST client library's RestFactory: builds plain RestClients (no default headers, lenient JSON).
package com.vmware.rest.client.json;

import com.vmware.rest.client.RestSettings;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class RestFactory extends AbstractJsonRestFactory<RestClient, RestSettings> {

    @Override
    protected RestClient mkClient(RestSettings settings, CloseableHttpClient httpClient, CookieStore cookieStore) {
        return new RestClient(settings.baseURI, httpClient, cookieStore, jsonConverter());
    }
}
