// Stand-in for the data mover API model NewRemoteLocationRequest: a location of the peer data mover (its url, certificate and server name).
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class NewRemoteLocationRequest {
    public final String owner;
    public final String cookie;
    public final String url;
    public final String cert;
    public final String sni;
    public final String locationId;

    public NewRemoteLocationRequest(String owner, String cookie, String url, String cert, String sni, String locationId) {
        this.owner = owner;
        this.cookie = cookie;
        this.url = url;
        this.cert = cert;
        this.sni = sni;
        this.locationId = locationId;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NewRemoteLocationRequest that = (NewRemoteLocationRequest) o;
        return Objects.equals(owner, that.owner) && Objects.equals(cookie, that.cookie) && Objects.equals(url, that.url) && Objects.equals(cert, that.cert) && Objects.equals(sni, that.sni) && Objects.equals(locationId, that.locationId);
    }

    @Override public int hashCode() { return Objects.hash(owner, cookie, url, cert, sni, locationId); }

    @Override public String toString() { return "NewRemoteLocationRequest{" + "owner=" + owner + ", cookie=" + cookie + ", url=" + url + ", cert=" + cert + ", sni=" + sni + ", locationId=" + locationId + "}"; }
}
