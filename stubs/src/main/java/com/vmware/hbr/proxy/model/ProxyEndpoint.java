// Stand-in for the traffic proxy's endpoint: where a hop forwards the traffic.
package com.vmware.hbr.proxy.model;

import java.net.URI;

public class ProxyEndpoint {
    private final URI uri;

    public ProxyEndpoint(String uri) {
        this.uri = URI.create(uri);
    }

    /**
     * An lwd endpoint at host and port; the flags go into the query of the URI.
     */
    public ProxyEndpoint(String host, int port, String thumbprint, boolean compressed, boolean encrypted,
                         boolean tunneled, boolean local) {
        this("lwd://" + host + ":" + port + "/?compressed=" + compressed + "&encrypted=" + encrypted
                + "&tunneled=" + tunneled + "&local=" + local + (thumbprint == null ? "" : "&thumbprint=" + thumbprint));
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProxyEndpoint && uri.equals(((ProxyEndpoint) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
