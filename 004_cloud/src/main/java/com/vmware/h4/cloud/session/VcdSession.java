package com.vmware.h4.cloud.session;

import com.vmware.spring.security.session.SessionObfuscator;

import java.util.Objects;

/**
 * Equality covers user, org and token. A shrink therefore removes only the entry holding that
 * exact token.
 */
public class VcdSession {
    public final String user;
    public final String org;
    public final String accessToken;

    public VcdSession(String user, String org, String accessToken) {
        this.user = user;
        this.org = org;
        this.accessToken = accessToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VcdSession session = (VcdSession) o;
        return Objects.equals(user, session.user) &&
                Objects.equals(org, session.org) &&
                Objects.equals(accessToken, session.accessToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, org, accessToken);
    }

    @Override
    public String toString() {
        return "VcdSession{" +
                "user='" + user + '\'' +
                ", org='" + org + '\'' +
                ", accessToken='" + SessionObfuscator.obfuscate(accessToken) + '\'' +
                '}';
    }
}
