/*
 * Adapts the shared BackupService to the tunnel service. The constructor passes in folders,
 * timeout, log trimming and helper beans. The overrides supply fixed tunnel values for the backup
 * script argument, the archive name prefix, the file extension and the thread configurers.
 */
package com.vmware.h4.tunnel.backup;

import com.vmware.h4.common.backup.BackupService;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.tunnel.config.RuntimeConfig;
import com.vmware.h4.tunnel.config.ThreadConfig;
import com.vmware.h4.tunnel.jobengine.TunnelTaskRepo;
import com.vmware.spring.security.RandomUtil;
import com.vmware.util.HashUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TunnelBackupService extends BackupService {

   /**
    * Unset properties fall back to ./backup, ./restore, a timeout of 1800000 ms (30 minutes) and
    * log trimming turned on. The hash util is the bean named secureHashUtil from ExtraBeansConfig.
    */
   public TunnelBackupService(RandomUtil randomUtil,
                              TunnelTaskRepo taskRepo,
                              @Value("${backup.folder:./backup}") String backupFolder,
                              @Value("${restore.folder:./restore}") String restoreFolder,
                              @Value("${backup.timeout:1800000}") long timeout,
                              RuntimeConfig runtimeConfig,
                              @Qualifier("secureHashUtil") HashUtil hashUtil,
                              @Value("${backup.script.trim.log:true}") boolean trimBackupScriptLogOutput) {
      super(randomUtil, taskRepo, backupFolder, restoreFolder, timeout, runtimeConfig, hashUtil,
           trimBackupScriptLogOutput);
   }

   @Override
   protected String getBackupScriptServiceArgument() {
      return "tunnel";
   }

   @Override
   public String getBackupArchiveNamePrefix() {
      return "tunnel";
   }

   @Override
   public List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
      // JobEngineConfig hands this same list to the JobEngine, so BackupService and the engine see
      // one set of thread configurers.
      return ThreadConfig.THREAD_CONFIGURERS;
   }

   @Override
   public String backupFileExtension() {
      return ".tar.bz2.enc";
   }
}
