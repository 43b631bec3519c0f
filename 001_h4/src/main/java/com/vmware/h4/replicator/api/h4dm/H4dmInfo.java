/*
 * JSON-mapped connection details holding an SNI name, a URL, a certificate and a secret, with
 * value equality over all four strings.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * H4dm Information
 */
public class H4dmInfo {
    /**
     * SNI name associated with this configuration, if any
     */
    public final String sni;

    /**
     * URL information - either IP address or host name string
     */
    public final String url;

    /**
     * Certificate information, if any
     */
    public final String cert;

    /**
     * Secret information
     */
    public final String secret;

    @JsonCreator
    public H4dmInfo(@JsonProperty("sni") String sni, @JsonProperty("url") String url,
                    @JsonProperty("cert") String cert, @JsonProperty("secret") String secret) {
        this.sni = sni;
        this.url = url;
        this.cert = cert;
        this.secret = secret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Unlike the getClass check in the other classes here, instanceof lets a subclass instance
        // compare equal when the four strings match.
        if (!(o instanceof H4dmInfo)) return false;
        H4dmInfo h4dmInfo = (H4dmInfo) o;
        return Objects.equals(sni, h4dmInfo.sni) &&
                Objects.equals(url, h4dmInfo.url) &&
                Objects.equals(cert, h4dmInfo.cert) &&
                Objects.equals(secret, h4dmInfo.secret);
    }

    /**
     * There is no toString override, so printing an instance gives Object's class-and-hash form
     * rather than the field values, the secret included.
     */
    @Override
    public int hashCode() {

        return Objects.hash(sni, url, cert, secret);
    }
}
