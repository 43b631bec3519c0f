// Stand-in for the utility library's ClientCertificate: a key store on disk (path, type, passwords, alias) holding
// the key and certificate a client presents in TLS.
package com.vmware.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Objects;

public class ClientCertificate {

    private final String keystorePath;
    private final String keystorePass;
    private final String keyPass;
    private final String keystoreType;
    private final String keystoreAlias;
    private volatile KeyStore keystore;

    public ClientCertificate(String keystorePath, String keystorePass, String keyPass, String keystoreType,
                             String keystoreAlias) {
        this.keystorePath = keystorePath;
        this.keystorePass = keystorePass;
        this.keyPass = keyPass;
        this.keystoreType = keystoreType;
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystorePass() {
        return keystorePass;
    }

    public String getKeyPass() {
        return keyPass;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    /** The key store, read from disk on first use. */
    public KeyStore getKeystore() {
        KeyStore ks = keystore;
        if (ks == null) {
            try (InputStream in = new FileInputStream(keystorePath)) {
                ks = KeyStore.getInstance(keystoreType == null ? KeyStore.getDefaultType() : keystoreType);
                ks.load(in, keystorePass == null ? null : keystorePass.toCharArray());
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Cannot read key store " + keystorePath, e);
            }
            keystore = ks;
        }
        return ks;
    }

    /** DER form of the certificate under the alias. */
    public byte[] getEncoded() {
        try {
            Certificate cert = getKeystore().getCertificate(keystoreAlias);
            if (cert == null) {
                throw new IllegalStateException("No certificate " + keystoreAlias + " in " + keystorePath);
            }
            return cert.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ClientCertificate)) return false;
        ClientCertificate that = (ClientCertificate) o;
        return Objects.equals(keystorePath, that.keystorePath) && Objects.equals(keystorePass, that.keystorePass)
                && Objects.equals(keyPass, that.keyPass) && Objects.equals(keystoreType, that.keystoreType)
                && Objects.equals(keystoreAlias, that.keystoreAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keystorePath, keystoreType, keystoreAlias);
    }
}
