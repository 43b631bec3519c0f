/*
 * Configures the shared support bundle service for the replicator, passing the bundle folder, the
 * timeout and a lowercase service name, and supplies the replicator's thread configurers.
 */
package com.vmware.h4.replicator.diagnostics;

import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.diagnostics.SupportBundleService;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.config.ThreadConfig;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ReplicatorSupportBundleService extends SupportBundleService {

   public ReplicatorSupportBundleService(@Value("${diagnostics.bundle.timeout:1800000}") long timeout,
                                         @Value("${diagnostics.bundle.folder:./support}") String supportFolder) {
      // Defaults apply when the properties are unset; the name tag is REPLICATOR lowercased, that
      // is replicator.
      super(supportFolder, timeout, ServiceType.REPLICATOR.name().toLowerCase());
   }

   @Override
   public List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
      return ThreadConfig.THREAD_CONFIGURERS;
   }

}
