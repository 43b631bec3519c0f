// Stand-in for the data mover API model LocationInfo: a location the data mover knows, with its id.
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class LocationInfo {
    public final String id;
    public final String owner;
    public final String vimId;
    public final String hostId;
    public final String datastoreId;
    public final String path;

    public LocationInfo(String id, String owner, String vimId, String hostId, String datastoreId, String path) {
        this.id = id;
        this.owner = owner;
        this.vimId = vimId;
        this.hostId = hostId;
        this.datastoreId = datastoreId;
        this.path = path;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationInfo that = (LocationInfo) o;
        return Objects.equals(id, that.id) && Objects.equals(owner, that.owner) && Objects.equals(vimId, that.vimId) && Objects.equals(hostId, that.hostId) && Objects.equals(datastoreId, that.datastoreId) && Objects.equals(path, that.path);
    }

    @Override public int hashCode() { return Objects.hash(id, owner, vimId, hostId, datastoreId, path); }

    @Override public String toString() { return "LocationInfo{" + "id=" + id + ", owner=" + owner + ", vimId=" + vimId + ", hostId=" + hostId + ", datastoreId=" + datastoreId + ", path=" + path + "}"; }
}
