/*
 * Resolves API clients from X.509 client certificates by matching the SHA-256 hash of the
 * certificate's encoded bytes against stored thumbprints. Registration stores the base64
 * certificate string and the hash of its decoded bytes under the client id. So a presented
 * certificate matches only if the stored string is the base64 of those same encoded bytes.
 * Successful lookups are wrapped in a UserDetails whose principal is the client id.
 */
package com.vmware.h4.clientauth;

import com.vmware.h4.clientauth.jpa.ApiClientAuthEntity;
import com.vmware.h4.clientauth.jpa.ApiClientAuthRepository;
import com.vmware.h4.common.api.clientauth.ApiClientAuth;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.spring.security.clientcert.ClientCertRepo;
import com.vmware.spring.security.clientcert.UserDetails;
import com.vmware.util.HashUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ApiClientAuthRepo implements ClientCertRepo {
   private static final Logger log = LoggerFactory.getLogger(ApiClientAuthRepo.class);

   @Autowired protected ApiClientAuthRepository repository;
   @Autowired protected HashUtil hashUtil;

   @Transactional(readOnly = true)
   @Override public UserDetails find(X509Certificate cert) {
      Optional<ApiClientAuth> peer = findPeer(cert);
      // A missing registration is reported to the caller of find as null rather than an empty
      // Optional.
      if (!peer.isPresent()) return null;
      return new ApiClientAuthUserDetails(peer.get());
   }

   @Transactional(readOnly = true)
   public Optional<ApiClientAuth> findPeer(X509Certificate cert) {
      byte[] certBytes;
      try {
         certBytes = cert.getEncoded();
      } catch (CertificateEncodingException e) {
         log.warn("Bad certificate passed to ApiClientAuthRepo::find");
         return Optional.empty();
      }
      // The lookup key is the hash of the encoded certificate bytes, the same form addOrUpdate
      // stores.
      return repository.findByThumbprint(hashUtil.sha256(certBytes)).map(r -> r.toInfo());
   }

   @Transactional
   public ApiClientAuth addOrUpdate(RegisterClientAuthRequest request) {
      Optional<ApiClientAuthEntity> entityOptional = repository.findById(request.clientId);
      // The hash is computed before deciding between insert and update; malformed base64 makes
      // Base64 decode throw IllegalArgumentException before any write.
      String newThumbprint = hashUtil.sha256(Base64.getDecoder().decode(request.clientCert));
      // An existing row is reused so the client id stays the key, and a client therefore holds at
      // most one certificate.
      ApiClientAuthEntity entity = entityOptional.isPresent()
            ? entityOptional.get() : new ApiClientAuthEntity(
            request.clientId,
            newThumbprint,
            request.clientCert);
      // These setters replace the certificate and thumbprint on an existing row; for a new entity
      // they repeat the constructor values.
      entity.setClientCert(request.clientCert);
      entity.setThumbprint(newThumbprint);
      return repository.save(entity).toInfo();
   }

   @Transactional(readOnly = true)
   public List<ApiClientAuth> list() {
      return repository.findAll().stream().map(a -> a.toInfo()).collect(Collectors.toList());
   }

   @Transactional
   public void remove(String id) {
      repository.deleteById(id);
   }

   @Transactional
   public int deleteByClientCert(String clientCert) {
      // Returns the number of rows the repository reports as deleted; the certificate is matched
      // by thumbprint, not by its string.
      return repository.deleteByThumbprint(
            hashUtil.sha256(Base64.getDecoder().decode(clientCert)));
   }

   /**
    * Exposes the registered client's id as the security principal.
    */
   public static class ApiClientAuthUserDetails implements UserDetails {
      protected final ApiClientAuth info;

      public ApiClientAuthUserDetails(ApiClientAuth info) {
         this.info = info;
      }

      @Override public String getPrincipal() {
         return info.id;
      }
   }
}
