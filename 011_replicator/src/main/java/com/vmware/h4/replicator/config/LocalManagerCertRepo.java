package com.vmware.h4.replicator.config;

import com.vmware.spring.security.clientcert.ClientCertRepo;
import com.vmware.spring.security.clientcert.UserDetails;
import com.vmware.subprocess.Subprocess;
import com.vmware.util.CertUtil;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Knows the client certificate of the manager on this appliance, as the guest environment reports
 * it. That manager registers itself (POST /replicators/local on the manager) with its client
 * certificate and no login, before it is a paired manager in ManagerRepo.
 */
@Component
public class LocalManagerCertRepo implements ClientCertRepo {

   private static final Logger log = LoggerFactory.getLogger(LocalManagerCertRepo.class);

   private static final String RPCTOOL = "/usr/bin/vmware-rpctool";
   private static final String GET_MANAGER_CERT = "info-get guestinfo.manager.certificate";

   /**
    * The principal is the owner of a replicator the local manager pairs, "*".
    */
   @Override
   public UserDetails find(X509Certificate cert) {
      try {
         // any exit code: without the guest info the tool fails and prints nothing
         Integer anyExitCode = null;
         String localCert = Subprocess.exec(anyExitCode, 30000L, null, null, RPCTOOL, GET_MANAGER_CERT)
               .getStdout().trim();
         if (StringUtils.isBlank(localCert)
               || !Arrays.equals(CertUtil.parseX509(localCert).getEncoded(), cert.getEncoded())) {
            return null;
         }
         return () -> "*";
      } catch (IOException | CertificateEncodingException e) {
         log.error("Could not compare the client certificate with the local manager's", e);
         return null;
      }
   }
}
