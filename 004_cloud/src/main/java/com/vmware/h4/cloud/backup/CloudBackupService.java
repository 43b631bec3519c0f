/*
 * Supplies cloud-specific values to the common backup service. The constructor forwards the
 * folders, timeout, hash utility and log-trim flag to the base class. The overrides provide the
 * service argument passed to the backup script, the archive name prefix and file extension, the
 * thread configurers, and an identifier taken from the local site.
 */
package com.vmware.h4.cloud.backup;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.jobengine.C4TaskRepo;
import com.vmware.h4.common.backup.BackupService;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.spring.security.RandomUtil;
import com.vmware.util.HashUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CloudBackupService extends BackupService {
    protected final RuntimeConfig runtimeConfig;

    /**
     * Folder defaults are relative paths, so they resolve against the process working directory.
     * The default timeout of 1800000 ms is 30 minutes.
     */
    public CloudBackupService(
            RandomUtil randomUtil,
            C4TaskRepo taskRepo,
            @Value("${backup.folder:./backup}") String backupFolder,
            @Value("${restore.folder:./restore}") String restoreFolder,
            @Value("${backup.timeout:1800000}") long timeout,
            RuntimeConfig runtimeConfig,
            @Qualifier("secureHashUtil") HashUtil hashUtil,
            @Value("${backup.script.trim.log:true}") boolean trimBackupScriptLogOutput
    ) {
        super(randomUtil, taskRepo, backupFolder, restoreFolder, timeout, runtimeConfig, hashUtil, trimBackupScriptLogOutput);
        this.runtimeConfig = runtimeConfig;
    }

    protected String getBackupScriptServiceArgument() {
        return "cloud";
    }

    public String getBackupArchiveNamePrefix() {
        return "cloud";
    }

    /**
     * Returns the shared ThreadConfig list rather than a per-service list.
     */
    public List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
        return ThreadConfig.THREAD_CONFIGURERS;
    }

    public String backupFileExtension() {
        return ".tar.bz2";
    }

    /**
     * Reads the local site from RuntimeConfig on every call, so the identifier follows whatever
     * that config holds at the time.
     */
    protected String identifier() {
        return runtimeConfig.localSite();
    }
}
