/*
 * Caches the Data Mover's certificate, which it reads by running vmware-rpctool as a subprocess to
 * fetch a guest info property. getCert returns the cached value or loads it when blank,
 * refreshCertAndGet always reloads, and clearCachedCert empties the cache so the next getCert
 * loads it again.
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.subprocess.Subprocess;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DataMoverCertProvider {

   private static final Logger log = LoggerFactory.getLogger(DataMoverCertProvider.class);

   private static final String RPCTOOL = "/usr/bin/vmware-rpctool";
   private static final String GET_DATAMOVER_CERT = "info-get guestinfo.h4dm.certificate";

   private final AtomicReference<String> dataMoverCert = new AtomicReference<>();

   public String getCert() {
      String cert = this.dataMoverCert.get();
      // A null or whitespace-only cached value counts as missing, so a failed load, which caches
      // null, is retried on the next call.
      return StringUtils.isNotBlank(cert) ? cert : refreshCertAndGet();
   }

   public String refreshCertAndGet() {
      // The previous value is ignored, and on contention updateAndGet may apply the function more
      // than once, which runs the subprocess again.
      return this.dataMoverCert.updateAndGet(unused -> loadDataMoverCert());
   }

   public void clearCachedCert() {
      String discardedCert = this.dataMoverCert.getAndSet(null);
      log.trace("Discarding cached Data Mover cert {}", discardedCert);
   }

   private String loadDataMoverCert() {
      String cert = null;
      try {
         cert = Subprocess.exec(new String[]{RPCTOOL, GET_DATAMOVER_CERT}).getStdout().trim();
      } catch (IOException e) {
         log.error("Failed to load Data Mover's cert!", e);
      }
      return cert;
   }

}
