// Stand-in for the data mover client library's NewColdEndpoint: an endpoint a migration source reaches the
// cloud through (its use, url, address, certificate, server name and description).
package com.vmware.h4dm.client;

public class NewColdEndpoint {
    public final ColdEndpointType type;
    public final String url;
    public final String address;
    public final String cert;
    public final String sni;
    public final String description;

    public NewColdEndpoint(ColdEndpointType type, String url, String address, String cert, String sni, String description) {
        this.type = type;
        this.url = url;
        this.address = address;
        this.cert = cert;
        this.sni = sni;
        this.description = description;
    }
}
