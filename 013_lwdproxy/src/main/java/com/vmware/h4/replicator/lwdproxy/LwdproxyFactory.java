/*
 * Builds each LwdproxyClient for the generic JSON REST factory from the settings' base URI, the
 * supplied HTTP client and cookie store, and the factory's JSON converter.
 */
package com.vmware.h4.replicator.lwdproxy;

import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.json.AbstractJsonRestFactory;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class LwdproxyFactory extends AbstractJsonRestFactory<LwdproxyClient, RestSettings> {

	@Override
	protected LwdproxyClient mkClient(RestSettings settings, CloseableHttpClient httpClient,
								 CookieStore cookieStore) {
		return new LwdproxyClient(settings.baseURI, httpClient, cookieStore, jsonConverter());
	}

}
