/*
 * Service layer over ApiClientAuthRepo whose main added behaviour is error translation on
 * registration. When saving hits the unique constraint on thumbprints, add rethrows it as
 * AlreadyRegisteredCertificateException. That exception carries the certificate's hash and text.
 * Any other integrity failure is rethrown unchanged, and listing and removal delegate directly.
 */
package com.vmware.h4.clientauth;

import com.vmware.h4.common.api.clientauth.ApiClientAuth;
import com.vmware.h4.common.api.clientauth.RegisterClientAuthRequest;
import com.vmware.h4.exceptions.common.AlreadyRegisteredCertificateException;
import com.vmware.util.HashUtil;

import java.util.Base64;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

public class ApiClientAuthService {
   @Autowired private ApiClientAuthRepo repo;
   @Autowired private HashUtil hashUtil;

   public ApiClientAuth add(RegisterClientAuthRequest request) {
      try {
         return repo.addOrUpdate(request);
      } catch (DataIntegrityViolationException e) {
         // Only a Hibernate constraint violation naming the thumbprint constraint counts as a
         // duplicate certificate; any other cause falls through to the rethrow.
         if (e.getCause() instanceof ConstraintViolationException && "uk_clientauth_thumbprint".equals(
               ((ConstraintViolationException)e.getCause()).getConstraintName())) {
            // The thumbprint is recomputed here the same way the repo computes it, because the
            // failed save returns nothing.
            throw new AlreadyRegisteredCertificateException(
                  hashUtil.sha256(Base64.getDecoder().decode(request.clientCert)),
                  request.clientCert);
         } else {
            throw e;
         }
      }
   }

   public List<ApiClientAuth> list() {
      return repo.list();
   }

   public void remove(String id) {
      repo.remove(id);
   }

   public int removeByClientCert(String clientCert) {
      return repo.deleteByClientCert(clientCert);
   }
}
