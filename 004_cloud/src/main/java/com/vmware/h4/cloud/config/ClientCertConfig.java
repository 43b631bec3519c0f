/*
 * Loads the client keystore once into a ClientCertificate bean, then exposes the certificate and
 * the private key stored under the configured alias as separate beans, both read from that same
 * keystore.
 */
package com.vmware.h4.cloud.config;

import com.vmware.util.ClientCertificate;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Centralized config for client certificate
 **/
@Configuration
public class ClientCertConfig {

    /**
     * None of the five keystore properties has a default, so startup fails if any is absent; the
     * constructor takes them in a different order from these parameters.
     */
    @Bean
    public ClientCertificate clientCertificate(@Value("${keystore.type}") String keystoreType,
                                               @Value("${keystore.location}") String keystoreLocation,
                                               @Value("${keystore.password}") String keystorePassword,
                                               @Value("${keystore.alias}") String keyAlias,
                                               @Value("${keystore.keypassword}") String keyPassword) {
        return new ClientCertificate(keystoreLocation, keystorePassword, keyPassword, keystoreType, keyAlias);
    }

    /**
     * The alias is read again from keystore.alias; for an alias that is not in the keystore,
     * KeyStore.getCertificate returns null.
     */
    @Bean
    public X509Certificate clientCert(ClientCertificate clientCertificate, @Value("${keystore.alias}") String keyAlias) throws KeyStoreException {
        return (X509Certificate) clientCertificate.getKeystore().getCertificate(keyAlias);
    }

    @Bean
    public PrivateKey privateKey(ClientCertificate clientCertificate,
                                 @Value("${keystore.alias}") String keyAlias,
                                 @Value("${keystore.keypassword}") String keyPassword)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // getKey needs the separate key password, not the keystore password, and returns null when
        // the alias holds no key entry.
        return (PrivateKey) clientCertificate.getKeystore().getKey(keyAlias, keyPassword.toCharArray());
    }
}
