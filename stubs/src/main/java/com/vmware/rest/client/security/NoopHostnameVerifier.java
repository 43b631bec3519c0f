// Stand-in for the REST client library's NoopHostnameVerifier: accepts every host name (trust rests on the trust manager).
package com.vmware.rest.client.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class NoopHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NoopHostnameVerifier;
    }

    @Override
    public int hashCode() {
        return NoopHostnameVerifier.class.hashCode();
    }
}
