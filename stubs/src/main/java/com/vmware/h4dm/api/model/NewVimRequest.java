// Stand-in for the data mover API model NewVimRequest: a vCenter the data mover must log in to (url, CA certificates, user, password).
package com.vmware.h4dm.api.model;

import java.util.List;
import java.util.Objects;

public class NewVimRequest {
    public final String url;
    public final List<String> caCerts;
    public final String user;
    public final String password;

    public NewVimRequest(String url, List<String> caCerts, String user, String password) {
        this.url = url;
        this.caCerts = caCerts;
        this.user = user;
        this.password = password;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NewVimRequest that = (NewVimRequest) o;
        return Objects.equals(url, that.url) && Objects.equals(caCerts, that.caCerts) && Objects.equals(user, that.user) && Objects.equals(password, that.password);
    }

    @Override public int hashCode() { return Objects.hash(url, caCerts, user, password); }

    @Override public String toString() { return "NewVimRequest{" + "url=" + url + ", caCerts=" + caCerts + ", user=" + user + ", password=" + password + "}"; }
}
