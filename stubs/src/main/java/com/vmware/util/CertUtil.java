// Stand-in for the utility library's CertUtil: converts X.509 certificates between PEM text, DER bytes and
// key stores.
package com.vmware.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CertUtil {

    private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String END = "-----END CERTIFICATE-----";
    private static final Pattern PEM = Pattern.compile(BEGIN + "(.*?)" + END, Pattern.DOTALL);

    private CertUtil() {
    }

    /** The first PEM block of the text, in canonical form (64-character lines); text without block is kept. */
    public static String extractCert(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = PEM.matcher(text);
        if (!m.find()) {
            return text;
        }
        return toPem(Base64.getMimeDecoder().decode(m.group(1)), true);
    }

    /** DER bytes of a PEM certificate (or of bare base64). */
    public static byte[] decodeCert(String pem) {
        Matcher m = PEM.matcher(pem);
        String body = m.find() ? m.group(1) : pem;
        return Base64.getMimeDecoder().decode(body.trim());
    }

    public static X509Certificate parseX509(String pem) {
        return parseX509(decodeCert(pem));
    }

    public static X509Certificate parseX509(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Not an X.509 certificate", e);
        }
    }

    /** PEM text of the certificate; with lineBreaks the base64 is cut into 64-character lines. */
    public static String toPem(Certificate cert, boolean lineBreaks) {
        try {
            return toPem(cert.getEncoded(), lineBreaks);
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String toPem(byte[] der, boolean lineBreaks) {
        String b64 = lineBreaks
                ? Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                : Base64.getEncoder().encodeToString(der);
        return BEGIN + "\n" + b64 + "\n" + END;
    }

    /** The SHA-256 thumbprint (HashUtil normal form) of the certificate; empty when it cannot be encoded. */
    public static Optional<String> toSha256Thumbprint(X509Certificate cert, HashUtil hashUtil) {
        try {
            return Optional.of(hashUtil.sha256(cert.getEncoded()));
        } catch (CertificateEncodingException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** A key store (default type, no password) trusting the given PEM certificates. */
    public static KeyStore create(String... pems) {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            int i = 0;
            for (String pem : pems) {
                if (pem != null && !pem.isBlank()) {
                    ks.setCertificateEntry("cert" + i++, parseX509(pem));
                }
            }
            return ks;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot build trust store", e);
        }
    }

    /** Subject, issuer, validity and serial of a certificate, one per line, for logs. */
    public static String toHumanFriendlyString(Certificate cert) {
        if (!(cert instanceof X509Certificate)) {
            return String.valueOf(cert);
        }
        X509Certificate x = (X509Certificate) cert;
        return "Subject: " + x.getSubjectX500Principal().getName() + System.lineSeparator()
                + "Issuer: " + x.getIssuerX500Principal().getName() + System.lineSeparator()
                + "Valid from: " + x.getNotBefore() + " until: " + x.getNotAfter() + System.lineSeparator()
                + "Serial: " + x.getSerialNumber().toString(16);
    }
}
