// Stand-in for the REST client library's ErrorDeserializer: turns a failed response into the exception the client throws.
package com.vmware.rest.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

@FunctionalInterface
public interface ErrorDeserializer {
    RuntimeException deserialize(int responseCode, String reason, Map<String, List<String>> headers,
                                 InputStream responseStream) throws IOException;
}
