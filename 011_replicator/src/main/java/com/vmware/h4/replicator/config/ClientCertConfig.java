/*
 * Exposes TLS material as beans. The HBR certificate is parsed from the file at hbr.cert.location.
 * A ClientCertificate wraps the configured keystore, and the client certificate and private key
 * beans are read from it under the same keystore.alias. None of the properties has a default, so
 * Spring fails to start if any is missing.
 */
package com.vmware.h4.replicator.config;

import com.vmware.util.CertUtil;
import com.vmware.util.ClientCertificate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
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
   public X509Certificate hbrCertificate(
           @Value("${hbr.cert.location}") String hbrCertLocation
   ) throws IOException {
      // Reads the whole file into a String using the platform default charset. A missing or
      // unreadable file surfaces as an IOException when the bean is created.
      String hbrCert = new String(Files.readAllBytes(Paths.get(hbrCertLocation)));
      return CertUtil.parseX509(hbrCert);
   }

   @Bean
   public ClientCertificate clientCertificate(
           @Value("${keystore.type}") String keystoreType,
           @Value("${keystore.location}") String keystoreLocation,
           @Value("${keystore.password}") String keystorePassword,
           @Value("${keystore.alias}") String keyAlias,
           @Value("${keystore.keypassword}") String keyPassword
   ) {
      return new ClientCertificate(keystoreLocation, keystorePassword, keyPassword, keystoreType, keyAlias);
   }

   @Bean
   public X509Certificate clientCert(
           ClientCertificate clientCertificate,
           @Value("${keystore.alias}") String keyAlias
   ) throws KeyStoreException {
      // KeyStore.getCertificate returns null when the alias is absent. An entry that is not X.509
      // fails the cast with ClassCastException.
      return (X509Certificate)clientCertificate.getKeystore().getCertificate(keyAlias);
   }

   @Bean
   public PrivateKey privateKey(
           ClientCertificate clientCertificate,
           @Value("${keystore.alias}") String keyAlias,
           @Value("${keystore.keypassword}") String keyPassword
   ) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
      // KeyStore.getKey returns null for an unknown alias. A wrong keystore.keypassword raises
      // UnrecoverableKeyException.
      return (PrivateKey)clientCertificate.getKeystore().getKey(keyAlias, keyPassword.toCharArray());
   }
}
