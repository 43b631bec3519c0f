// Stand-in for the data mover API model NewLocationRequest: a file on a datastore, reached through a vCenter registration and a host.
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class NewLocationRequest {
    public final String owner;
    public final String cookie;
    public final String vimId;
    public final String hostId;
    public final String datastoreId;
    public final String path;

    public NewLocationRequest(String owner, String cookie, String vimId, String hostId, String datastoreId, String path) {
        this.owner = owner;
        this.cookie = cookie;
        this.vimId = vimId;
        this.hostId = hostId;
        this.datastoreId = datastoreId;
        this.path = path;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NewLocationRequest that = (NewLocationRequest) o;
        return Objects.equals(owner, that.owner) && Objects.equals(cookie, that.cookie) && Objects.equals(vimId, that.vimId) && Objects.equals(hostId, that.hostId) && Objects.equals(datastoreId, that.datastoreId) && Objects.equals(path, that.path);
    }

    @Override public int hashCode() { return Objects.hash(owner, cookie, vimId, hostId, datastoreId, path); }

    @Override public String toString() { return "NewLocationRequest{" + "owner=" + owner + ", cookie=" + cookie + ", vimId=" + vimId + ", hostId=" + hostId + ", datastoreId=" + datastoreId + ", path=" + path + "}"; }
}
