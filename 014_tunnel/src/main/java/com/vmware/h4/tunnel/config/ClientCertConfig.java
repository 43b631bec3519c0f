/*
 * Loads the service keystore from the keystore.* properties into one ClientCertificate bean. It
 * then exposes that keystore, and the certificate and private key under keystore.alias, as
 * separate beans. The other three beans all read through clientCertificate.getKeystore(), so they
 * depend on that first bean; NexusConfig takes the tunnelKeystore bean.
 */
package com.vmware.h4.tunnel.config;

import com.vmware.util.ClientCertificate;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ClientCertConfig {

   @Bean
   public ClientCertificate clientCertificate(
           @Value("${keystore.type}") final String keystoreType,
           @Value("${keystore.location}") final String keystorePath,
           @Value("${keystore.password}") final String keystorePassword,
           @Value("${keystore.alias}") final String keyAlias,
           @Value("${keystore.keypassword}") final String keyPassword) {
      // The constructor takes path, store password, key password, type and alias, in that order,
      // which differs from the parameter order above.
      return new ClientCertificate(
              keystorePath,
              keystorePassword,
              keyPassword,
              keystoreType,
              keyAlias);
   }

   @Bean
   public X509Certificate clientCert(ClientCertificate clientCertificate,
                                     @Value("${keystore.alias}") final String keyAlias) throws KeyStoreException {
      // KeyStore.getCertificate returns null when the alias is absent, so the cast then yields
      // null instead of failing here.
      return  (X509Certificate) clientCertificate.getKeystore().getCertificate(keyAlias);
   }

   @Bean
   public PrivateKey privateKey(ClientCertificate clientCertificate,
                                @Value("${keystore.alias}") final String keyAlias,
                                @Value("${keystore.keypassword}") final String keyPassword) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
      // KeyStore.getKey throws UnrecoverableKeyException when keystore.keypassword does not unlock
      // the entry, and returns null when the alias holds no key.
      return (PrivateKey) clientCertificate.getKeystore().getKey(keyAlias, keyPassword.toCharArray());
   }

   @Bean
   public KeyStore tunnelKeystore(ClientCertificate clientCertificate) {
      return clientCertificate.getKeystore();
   }

}
