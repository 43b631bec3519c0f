// Stand-in for the traffic proxy's auth entry: the hops (object -> endpoint) a client id may use.
package com.vmware.hbr.proxy.auth;

import com.vmware.hbr.proxy.model.ProxyEndpoint;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthEntry {
    private final String clientId;
    private final Map<Obj, ProxyEndpoint> hops;

    public AuthEntry(String clientId, Obj obj, ProxyEndpoint endpoint) {
        this(clientId, Collections.singletonMap(obj, endpoint));
    }

    public AuthEntry(String clientId, Map<Obj, ProxyEndpoint> hops) {
        this.clientId = clientId;
        this.hops = Collections.unmodifiableMap(new LinkedHashMap<>(hops));
    }

    /** A new entry with this entry's hops and one more. */
    public AuthEntry addHop(Obj obj, ProxyEndpoint endpoint) {
        Map<Obj, ProxyEndpoint> all = new LinkedHashMap<>(hops);
        all.put(obj, endpoint);
        return new AuthEntry(clientId, all);
    }

    public String getClientId() {
        return clientId;
    }

    public Map<Obj, ProxyEndpoint> getHops() {
        return hops;
    }

    @Override
    public String toString() {
        return clientId + "=" + hops;
    }
}
