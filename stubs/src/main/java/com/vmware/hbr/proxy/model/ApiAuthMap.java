// Stand-in for the traffic proxy's route map as its API reads and writes it:
// {"CLIENT_ID": {"OBJECT_KEY": "ENDPOINT_URI", ...}, ...}.
package com.vmware.hbr.proxy.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.vmware.hbr.proxy.auth.AuthEntry;
import com.vmware.hbr.proxy.auth.Obj;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiAuthMap {
    private final Map<String, AuthEntry> entries = new LinkedHashMap<>();

    public ApiAuthMap(Collection<AuthEntry> entries) {
        entries.forEach(e -> this.entries.put(e.getClientId(), e));
    }

    public ApiAuthMap(JsonParser parser) throws IOException {
        expect(parser.nextToken(), JsonToken.START_OBJECT);
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String clientId = parser.getCurrentName();
            expect(parser.nextToken(), JsonToken.START_OBJECT);
            Map<Obj, ProxyEndpoint> hops = new LinkedHashMap<>();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                Obj obj = Obj.parse(parser.getCurrentName());
                expect(parser.nextToken(), JsonToken.VALUE_STRING);
                hops.put(obj, new ProxyEndpoint(parser.getText()));
            }
            entries.put(clientId, new AuthEntry(clientId, hops));
        }
    }

    private static void expect(JsonToken actual, JsonToken expected) throws IOException {
        if (actual != expected) {
            throw new IOException("Expected " + expected + " but found " + actual);
        }
    }

    public void render(JsonGenerator json) throws IOException {
        json.writeStartObject();
        for (AuthEntry entry : entries.values()) {
            json.writeObjectFieldStart(entry.getClientId());
            for (Map.Entry<Obj, ProxyEndpoint> hop : entry.getHops().entrySet()) {
                json.writeStringField(hop.getKey().key(), hop.getValue().getUri().toString());
            }
            json.writeEndObject();
        }
        json.writeEndObject();
    }

    public Map<String, AuthEntry> toInteralAuthMap() {
        return new LinkedHashMap<>(entries);
    }
}
