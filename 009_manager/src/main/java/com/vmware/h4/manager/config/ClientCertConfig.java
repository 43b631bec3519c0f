package com.vmware.h4.manager.config;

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
 * All beans here read the keystore.* properties, which have no defaults, so startup fails if any
 * is missing.
 */
@Configuration
public class ClientCertConfig {

   /**
    * Construct ClientCertificate object based on props
    *
    * @param keystoreType  Type of the certificate store file
    * @param keystoreLocation  Location (path to file) of the certificate store
    * @param keystorePassword   Certificate store password
    * @param keyAlias   Key alias in the certificate store
    * @param keyPassword  Key password
    *
    * @return  the ClientCertificate
    */
   @Bean
   public ClientCertificate clientCertificate(
           @Value("${keystore.type}") String keystoreType,
           @Value("${keystore.location}") String keystoreLocation,
           @Value("${keystore.password}") String keystorePassword,
           @Value("${keystore.alias}") String keyAlias,
           @Value("${keystore.keypassword}") String keyPassword) {
      // The constructor takes arguments in a different order from this method's parameters:
      // location, store password, key password, type, alias. Keep that order when editing.
      return new ClientCertificate(keystoreLocation, keystorePassword, keyPassword,
              keystoreType, keyAlias);
   }

   /**
    * Return configured client certificate
    *
    * @param clientCertificate  ClientCertificate bean for extraction
    * @param keyAlias Alias under which the certificate is stored
    *
    * @return  the client certificate as X509Certificate
    *
    * @throws KeyStoreException if failure with KeyStore
    */
   @Bean
   public X509Certificate clientCert(ClientCertificate clientCertificate,
                              @Value("${keystore.alias}") String keyAlias)
           throws KeyStoreException {
      // KeyStore.getCertificate returns null for an unknown alias. The cast expects the entry
      // under keystore.alias to be an X.509 certificate.
      return (X509Certificate) clientCertificate.getKeystore().getCertificate(keyAlias);
   }

   /**
    * Return the private key for the configured client certificate
    *
    * @param clientCertificate ClientCertificate bean for extraction
    * @param keyAlias Alias under which the private key is stored
    * @param keyPassword  Password under which the private key is stored
    *
    * @return the private key
    *
    * @throws KeyStoreException if failure with KeyStore
    * @throws NoSuchAlgorithmException if failure with KeyStore
    * @throws UnrecoverableKeyException if failure with KeyStore
    */
   @Bean
   public PrivateKey privateKey(ClientCertificate clientCertificate,
                         @Value("${keystore.alias}") String keyAlias,
                         @Value("${keystore.keypassword}") String keyPassword)
           throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
      // This reads the same alias as clientCert, so the certificate and the key form one pair.
      // getKey returns null for an unknown alias and throws UnrecoverableKeyException when
      // keystore.keypassword is wrong.
      return (PrivateKey) clientCertificate.getKeystore().getKey(keyAlias, keyPassword.toCharArray());
   }

}
