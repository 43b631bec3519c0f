/*
 * Wraps the lwdproxy HTTP API in typed calls built on the inherited get and exchange helpers.
 * Route entries are set and removed one at a time with PUT and DELETE on /route, replaced in bulk
 * by POSTing a JSON map rendered in memory, and read back with GET on /route, whose body is parsed
 * by parseAuthMap. Traffic samples come from /traffic, optionally narrowed by a peekGid query
 * parameter, and are read as a list through one shared type reference.
 */
package com.vmware.h4.replicator.lwdproxy;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.hbr.proxy.auth.AuthEntry;
import com.vmware.hbr.proxy.client.RouteFilter;
import com.vmware.hbr.proxy.client.TrafficSample;
import com.vmware.hbr.proxy.client.Uptime;
import com.vmware.hbr.proxy.model.ApiAuthMap;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.RequestHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LwdproxyClient extends RestClient {

    private static final Logger log = LoggerFactory.getLogger(LwdproxyClient.class);
    /**
     * Shared type token that tells the deserializer to build a List of TrafficSample from a
     * /traffic response; the anonymous subclass is what keeps the generic type at runtime.
     */
    protected static final TypeReference<List<TrafficSample>> LIST_OF_TRAFFIC_SAMPLE = new TypeReference<List<TrafficSample>>() {
    };

	public static final String ACCEPT_ALL_CLIENT_ID = "*";


	public LwdproxyClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore, JsonConverter jsonConverter) {
        super(baseURI, httpClient, cookieStore, jsonConverter);
    }

    public Uptime getUptime() {
		return get("/", Uptime.class);
    }

	public void setEntry(String clientId, String gid, String destination) {
		exchange(HttpMethod.PUT, "/route", new RouteFilter(clientId, gid, destination), null, Void.class);
	}

	/**
	 * Sends the same RouteFilter shape as setEntry but with a null destination, so only the client
	 * id and gid identify the route to remove.
	 */
	public void delEntry(String clientId, String gid) {
		exchange(HttpMethod.DELETE, "/route", new RouteFilter(clientId, gid, null), null, Void.class);
	}

	public void resetEntries(Collection<AuthEntry> entries) {
		ApiAuthMap map = new ApiAuthMap(entries);

		// The whole body is rendered into a byte buffer before any request is made, so a
		// serialization failure becomes a RuntimeException and nothing is sent.
		JsonFactory factory = new JsonFactory();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try (JsonGenerator json = factory.createGenerator(os)) {
			map.render(json);
		} catch (IOException e) {
			throw new RuntimeException("Json serialization error", e);
		} finally {
			try {
				os.close();
			} catch (IOException e) {
			}
		}

		try (InputStream bis = new ByteArrayInputStream(os.toByteArray())) {
			// The body supplier returns the one buffered stream whatever parameter it gets; the
			// response handler closes the response stream and returns null, because this POST
			// produces no value.
			exchange(HttpMethod.POST, "/route",
					null, null, param -> bis,
					null,
					(headers, responseStream) -> {
						try {
							responseStream.close();
						} catch (IOException e) {
						}
						return null;
					}, null);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	public Map<String, AuthEntry> getAll() {
		Response<ApiAuthMap> response = exchange(HttpMethod.GET, "/route", null, null,
				(ResponseDeserializer<ApiAuthMap>) (headers, responseStream) -> {
					return parseAuthMap(responseStream);
				});
		return response.body.toInteralAuthMap();
	}

	/**
	 * Adds peekGid as a query parameter, so a label of g1 builds a URI of the form
	 * /traffic?peekGid=g1.
	 */
	public List<TrafficSample> peekSample(String label) {
		List<NameValuePair> pairs = Collections.singletonList(RequestHelper.buildNameValuePair("peekGid", label));
		return exchange(HttpMethod.GET, RequestHelper.buildUri("/traffic", pairs).toString(), null, null, LIST_OF_TRAFFIC_SAMPLE);
	}

	public List<TrafficSample> trafficSamples() {
		return exchange(HttpMethod.GET, "/traffic", null, null, LIST_OF_TRAFFIC_SAMPLE);
	}

    /**
     * Reads an ApiAuthMap from the stream with a fresh parser and closes the stream in every case,
     * logging rather than throwing if the close fails; parse errors are rethrown unchecked.
     */
    protected ApiAuthMap parseAuthMap(InputStream inputStream) {
		try {
			JsonParser parser = new JsonFactory().createParser(inputStream);
			return new ApiAuthMap(parser);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				log.warn("Could not close lwdproxy API response input stream", e);
			}
		}
	}

}
