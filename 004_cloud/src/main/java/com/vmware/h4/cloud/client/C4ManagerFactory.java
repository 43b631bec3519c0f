/*
 * Builds ManagerClient instances whose request headers always carry On-Behalf-Of from the
 * C4ManagerSettings, and which ask for the v4.7 JSON media type.
 */
package com.vmware.h4.cloud.client;

import com.vmware.h4.common.H4ClientFactory;
import com.vmware.h4.manager.client.ManagerClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class C4ManagerFactory extends
        H4ClientFactory<ManagerClient, C4ManagerSettings> {

    @Override
    protected ManagerClient mkClient(C4ManagerSettings settings,
                                     CloseableHttpClient httpClient,
                                     CookieStore cookieStore) {
        return new ManagerClient(settings.baseURI,
                httpClient, cookieStore, null,
                errorDeserializer(converter),
                () -> {
                        // The supplier runs each time headers are built, so a missing onBehalfOf
                        // fails at request time rather than when the client is created.
                        Map<String, List<String>> headers = headersSupplier.get();
                        if (settings.onBehalfOf == null) {
                            throw new RuntimeException("settings.onBehalfOf is mandatory");
                        }
                        // put replaces any On-Behalf-Of list already present in the base headers
                        // with the single settings value.
                        headers.put("On-Behalf-Of", Arrays.asList(settings.onBehalfOf));
                        return headers;
                 },
                converter, "application/vnd.vmware.h4-v4.7+json;charset=UTF-8");
    }

}
