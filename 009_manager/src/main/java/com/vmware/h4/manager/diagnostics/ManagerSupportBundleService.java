package com.vmware.h4.manager.diagnostics;

import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.diagnostics.SupportBundleService;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.manager.config.ThreadConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ManagerSupportBundleService extends SupportBundleService {

   /**
    * The timeout defaults to 1,800,000 ms (30 minutes), and bundles go under ./support unless
    * configured. The service type name is lowercased, so MANAGER becomes manager.
    */
   public ManagerSupportBundleService(
         @Value("${diagnostics.bundle.timeout:1800000}") // 1/2 hr, in ms
               long timeout,
         @Value("${diagnostics.bundle.folder:./support}")
               String supportFolder) {
      super(supportFolder, timeout, ServiceType.MANAGER.name().toLowerCase());
   }

   /**
    * mkdirs returns false when the directory already exists, so an existing folder is returned as
    * is; a RuntimeException is thrown only when the directory cannot be created.
    */
   public File getReplicatorBundleFolder(UUID bundleId) {
      File replicatorFolder = new File(getBundleFolder(bundleId), "replicators");
      try {
         boolean success = replicatorFolder.mkdirs();
         if (!success && !replicatorFolder.isDirectory()) {
            throw new IOException("Directory " + replicatorFolder + " not created successfully");
         }
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
      return replicatorFolder;
   }

   /**
    * Follows the same rules as the replicators folder: a repeat call for one bundle returns the existing folder.
    */
   public File getOnpremBundleFolder(UUID bundleId) {
      File onpremFolder = new File(getBundleFolder(bundleId), "onprems");
      try {
         boolean success = onpremFolder.mkdirs();
         if (!success && !onpremFolder.isDirectory()) {
            throw new IOException("Directory " + onpremFolder + " not created successfully");
         }
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
      return onpremFolder;
   }

   public List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
      return ThreadConfig.THREAD_CONFIGURERS;
   }
}
