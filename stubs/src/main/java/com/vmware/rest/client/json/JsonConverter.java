// Stand-in for the REST client library's JsonConverter: reads and writes request and response bodies with a Jackson mapper.
package com.vmware.rest.client.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.vmware.exception.DeserializationException;
import com.vmware.rest.client.http.ResponseDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.List;
import java.util.Map;

public class JsonConverter {

    public final ObjectMapper mapper;

    /** A lenient mapper: unknown properties are ignored, Optional values are supported. */
    public JsonConverter() {
        this(new ObjectMapper()
                .registerModule(new Jdk8Module())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false));
    }

    public JsonConverter(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /** Fails when the response names a content type that is not JSON. A response without one passes. */
    public static void checkJsonContentType(Map<String, List<String>> headers) {
        String contentType = header(headers, "Content-Type");
        if (contentType != null && !contentType.toLowerCase().contains("json")) {
            throw new DeserializationException("Expected a JSON response but got content type " + contentType);
        }
    }

    /** The first value of a header, the name compared without case; null when absent. */
    public static String header(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public <T> ResponseDeserializer<T> jsonResponseDeserializer(Class<T> type) {
        return jsonResponseDeserializer(mapper.getTypeFactory().constructType(type));
    }

    public <T> ResponseDeserializer<T> jsonResponseDeserializer(TypeReference<T> type) {
        return jsonResponseDeserializer(mapper.getTypeFactory().constructType(type));
    }

    /** Void reads nothing; an empty body gives null; anything else must be JSON of the given type. */
    public <T> ResponseDeserializer<T> jsonResponseDeserializer(JavaType type) {
        return (headers, stream) -> {
            if (type.getRawClass() == Void.class || type.getRawClass() == void.class) {
                return null;
            }
            InputStream body = nonEmpty(stream);
            if (body == null) {
                return null;
            }
            checkJsonContentType(headers);
            try {
                return mapper.readValue(body, type);
            } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                throw new DeserializationException("Cannot read response as " + type + ": " + e.getOriginalMessage(), e);
            }
        };
    }

    /** Reads no body. */
    public <T> ResponseDeserializer<T> noopResponseDeserializer() {
        return (headers, stream) -> null;
    }

    /** The JSON form of a request body. */
    public byte[] toJson(Object body) {
        try {
            return mapper.writeValueAsBytes(body);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write request body as JSON", e);
        }
    }

    /** The stream, or null when it holds no byte. */
    static InputStream nonEmpty(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        PushbackInputStream in = new PushbackInputStream(stream);
        int first = in.read();
        if (first < 0) {
            return null;
        }
        in.unread(first);
        return in;
    }
}
