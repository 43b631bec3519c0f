// Stand-in for the REST client library's ShaTrustManager: trusts exactly the server certificate whose thumbprint
// (SHA-1/256/512 of its DER form, in any form HashUtil.parseSha reads) was given.
package com.vmware.rest.client.security;

import com.vmware.util.HashUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.X509TrustManager;

public class ShaTrustManager implements X509TrustManager {

    public final String thumbprint;
    private final HashUtil hashUtil;

    public ShaTrustManager(String thumbprint, HashUtil hashUtil) {
        this.hashUtil = hashUtil;
        this.thumbprint = thumbprint == null ? null : hashUtil.parseSha(thumbprint);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
    }

    private void check(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No certificate presented");
        }
        if (thumbprint == null) {
            throw new CertificateMismatch("No thumbprint is trusted");
        }
        String actual;
        try {
            actual = hashUtil.sha(chain[0].getEncoded(), hashUtil.algorithm(thumbprint));
        } catch (CertificateEncodingException e) {
            throw new CertificateException(e);
        }
        if (!thumbprint.equalsIgnoreCase(actual)) {
            throw new CertificateMismatch("Certificate thumbprint " + actual + " does not match " + thumbprint);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShaTrustManager && Objects.equals(thumbprint, ((ShaTrustManager) o).thumbprint);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(thumbprint);
    }
}
