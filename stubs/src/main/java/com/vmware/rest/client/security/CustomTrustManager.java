// Stand-in for the REST client library's CustomTrustManager: trusts server certificates given in PEM form, either
// the presented certificate itself or a chain that validates against them. With checkValidity the dates of the
// presented certificate are checked too.
package com.vmware.rest.client.security;

import com.vmware.util.CertUtil;

import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {

    private final boolean checkValidity;
    private final List<X509Certificate> trusted;

    public CustomTrustManager(String... pemCertificates) {
        this(true, pemCertificates);
    }

    public CustomTrustManager(boolean checkValidity, String... pemCertificates) {
        this.checkValidity = checkValidity;
        this.trusted = Arrays.stream(pemCertificates == null ? new String[0] : pemCertificates)
                .filter(p -> p != null && !p.isBlank())
                .map(CertUtil::parseX509)
                .collect(java.util.stream.Collectors.toList());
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
        if (checkValidity) {
            chain[0].checkValidity();
        }
        if (trusted.contains(chain[0])) {
            return;
        }
        try {
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate c : trusted) {
                anchors.add(new TrustAnchor(c, null));
            }
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), params);
        } catch (Exception e) {
            throw new CertificateMismatch("Server certificate is not trusted: " + e.getMessage());
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trusted.toArray(new X509Certificate[0]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomTrustManager && checkValidity == ((CustomTrustManager) o).checkValidity
                && trusted.equals(((CustomTrustManager) o).trusted);
    }

    @Override
    public int hashCode() {
        return trusted.hashCode();
    }
}
