// Stand-in for the REST client library's Response: status code, reason phrase, headers (names case-insensitive) and body.
package com.vmware.rest.client.http;

import java.util.List;
import java.util.Map;

public class Response<T> {

    public final int code;
    public final String reason;
    public final Map<String, List<String>> headers;
    public final T body;

    public Response(int code, String reason, Map<String, List<String>> headers, T body) {
        this.code = code;
        this.reason = reason;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", reason='" + reason + "', headers=" + headers + ", body=" + body + '}';
    }
}
