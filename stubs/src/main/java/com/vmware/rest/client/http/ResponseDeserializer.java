// Stand-in for the REST client library's ResponseDeserializer: turns the headers and body stream of a successful
// response into a value.
package com.vmware.rest.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

@FunctionalInterface
public interface ResponseDeserializer<T> {
    T deserialize(Map<String, List<String>> headers, InputStream responseStream) throws IOException;
}
