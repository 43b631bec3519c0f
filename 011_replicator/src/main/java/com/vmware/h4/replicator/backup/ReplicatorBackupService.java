/*
 * Specializes the shared backup service for the replicator, choosing names from whether the Spring
 * "onprem" profile is active. The script argument, archive prefix and backup identifier each
 * branch on that profile. The file extension and thread configurer list are fixed for both modes.
 */
package com.vmware.h4.replicator.backup;

import com.vmware.h4.common.backup.BackupService;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.config.ThreadConfig;
import com.vmware.h4.replicator.jobengine.ReplicatorTaskRepo;
import com.vmware.h4.replicator.services.onprem.CloudRepo;
import com.vmware.spring.security.RandomUtil;
import com.vmware.util.HashUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Service;

@Service
public class ReplicatorBackupService extends BackupService {

   protected final Environment environment;
   protected final CloudRepo cloudRepo;

   /**
    * CloudRepo is optional and may be null when no such bean exists. It is read only in
    * identifier(), and only under the onprem profile. Defaults: backups go to ./backup, restores
    * to ./restore, and the timeout is 1800000 ms (30 min).
    */
   public ReplicatorBackupService(Environment environment, RandomUtil randomUtil, ReplicatorTaskRepo taskRepo,
                                  @Value("${backup.folder:./backup}") String backupFolder,
                                  @Value("${restore.folder:./restore}") String restoreFolder,
                                  @Value("${backup.timeout:1800000}") long timeout,
                                  RuntimeConfig runtimeConfig,
                                  @Autowired(required = false) CloudRepo cloudRepo,
                                  @Qualifier("secureHashUtil") HashUtil hashUtil,
                                  @Value("${backup.script.trim.log:true}") boolean trimBackupScriptLogOutput) {
      super(randomUtil, taskRepo, backupFolder, restoreFolder, timeout, runtimeConfig, hashUtil, trimBackupScriptLogOutput);
      this.environment = environment;
      this.cloudRepo = cloudRepo;
   }

   /**
    * The script argument and the archive prefix differ in on-premises mode: the script gets
    * "onprem" while the archive is prefixed "on-premises". Outside onprem both are "replicator".
    */
   protected String getBackupScriptServiceArgument() {
      if (environment.acceptsProfiles(Profiles.of("onprem"))) {
         return "onprem";
      } else {
         return "replicator";
      }
   }

   public String getBackupArchiveNamePrefix() {
      if (environment.acceptsProfiles(Profiles.of("onprem"))) {
         return "on-premises";
      } else {
         return "replicator";
      }
   }

   public List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
      return ThreadConfig.THREAD_CONFIGURERS;
   }

   public String backupFileExtension() {
      return ".tar.bz2.enc";
   }

   @Override
   protected String identifier() {
      // On-premises, the identifier is the vcenterSite of the first CloudDetails that findAll
      // returns, and any further records are ignored. With no records, or outside the onprem
      // profile, the base class identifier is used.
      if (environment.acceptsProfiles(Profiles.of("onprem"))) {
         final List<CloudDetails> cloudDetails = cloudRepo.findAll();
         if (!cloudDetails.isEmpty()) {
            return cloudDetails.get(0).vcenterSite;
         }
      }
      return super.identifier();
   }

}
