// Stand-in for the data mover API model RemoteLocationInfo: a peer location registered with this data mover, with its id.
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class RemoteLocationInfo {
    public final String id;
    public final String owner;
    public final String url;
    public final String locationId;

    public RemoteLocationInfo(String id, String owner, String url, String locationId) {
        this.id = id;
        this.owner = owner;
        this.url = url;
        this.locationId = locationId;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemoteLocationInfo that = (RemoteLocationInfo) o;
        return Objects.equals(id, that.id) && Objects.equals(owner, that.owner) && Objects.equals(url, that.url) && Objects.equals(locationId, that.locationId);
    }

    @Override public int hashCode() { return Objects.hash(id, owner, url, locationId); }

    @Override public String toString() { return "RemoteLocationInfo{" + "id=" + id + ", owner=" + owner + ", url=" + url + ", locationId=" + locationId + "}"; }
}
