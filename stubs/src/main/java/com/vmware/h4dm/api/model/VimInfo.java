// Stand-in for the data mover API model VimInfo: a vCenter registration of the data mover, with its id.
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class VimInfo {
    public final String id;
    public final String url;
    public final String user;

    public VimInfo(String id, String url, String user) {
        this.id = id;
        this.url = url;
        this.user = user;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VimInfo that = (VimInfo) o;
        return Objects.equals(id, that.id) && Objects.equals(url, that.url) && Objects.equals(user, that.user);
    }

    @Override public int hashCode() { return Objects.hash(id, url, user); }

    @Override public String toString() { return "VimInfo{" + "id=" + id + ", url=" + url + ", user=" + user + "}"; }
}
