/*
 * Adapts the shared backup service to the manager. It passes the folders, timeout, secure hash
 * utility and log-trim flag to the base class, and picks names from the runtime configuration. V2V
 * deployments get their own script argument, an archive prefix that tells provider from on-prem,
 * and the local site as identifier; other deployments use the plain manager values.
 */
package com.vmware.h4.manager.backup;

import com.vmware.h4.common.backup.BackupService;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.jobengine.ManagerTaskRepo;
import com.vmware.spring.security.RandomUtil;
import com.vmware.util.HashUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ManagerBackupService extends BackupService {

    protected final RuntimeConfig runtimeConfig;

    /**
     * Defaults: backups go to ./backup, restores to ./restore, with a timeout of 1800000 ms (30
     * minutes); script log output is trimmed unless configured otherwise.
     */
    public ManagerBackupService(RandomUtil randomUtil, ManagerTaskRepo taskRepo, RuntimeConfig runtimeConfig, @Value("${backup.folder:./backup}") String backupFolder, @Value("${restore.folder:./restore}") String restoreFolder, @Value("${backup.timeout:1800000}") long timeout, @Qualifier("secureHashUtil") HashUtil hashUtil, @Value("${backup.script.trim.log:true}") boolean trimBackupScriptLogOutput) {
        super(randomUtil, taskRepo, backupFolder, restoreFolder, timeout, runtimeConfig, hashUtil, trimBackupScriptLogOutput);
        this.runtimeConfig = runtimeConfig;
    }

    /**
     * The value handed to the backup script depends only on the V2V flag: the literal vc_combined
     * for V2V, otherwise manager.
     */
    protected String getBackupScriptServiceArgument() {
        if (runtimeConfig.isV2V()) {
            return "vc_combined";
        } else {
            return "manager";
        }
    }

    public String getBackupArchiveNamePrefix() {
            // The archive name must include a prefix that will indicate which manager it was created on
            // by default it should be "manager" but for V2V we will use the "onprem-manager" and "provider-manager"
        // so it's more obvious to humans where it came from
        if(runtimeConfig.isV2V()) {
            if(runtimeConfig.isProviderDeployment()) {
                return "provider-manager";
            } else {
                return "onprem-manager";
            }
        } else {
            return "manager";
        }
    }

    /**
     * Returns the static ThreadConfig list itself, so every caller shares the same list instance.
     */
    public List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
        return ThreadConfig.THREAD_CONFIGURERS;
    }

    public String backupFileExtension() {
        return ".tar.bz2";
    }

    @Override
    protected String identifier() {
        // In V2V the local site name is used in place of the base class identifier.
        if(runtimeConfig.isV2V()) {
            return runtimeConfig.localSite();
        } else {
            return super.identifier();
        }
    }
}
