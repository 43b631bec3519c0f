// Stand-in for the security add-on's LenientTrustManager: lets the web server accept any client certificate
// during the TLS handshake; whether a certificate is known is decided later by the client-certificate
// authentication provider and its ClientCertRepo.
package com.vmware.spring.security;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class LenientTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
