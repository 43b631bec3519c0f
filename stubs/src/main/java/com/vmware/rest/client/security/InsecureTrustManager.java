// Stand-in for the REST client library's InsecureTrustManager: trusts any server certificate and remembers the last one seen.
package com.vmware.rest.client.security;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class InsecureTrustManager implements X509TrustManager {

    private volatile Certificate lastSeenCert;

    public Certificate getLastSeenCert() {
        return lastSeenCert;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        remember(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        remember(chain);
    }

    private void remember(X509Certificate[] chain) {
        if (chain != null && chain.length > 0) {
            lastSeenCert = chain[0];
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
