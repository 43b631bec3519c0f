/*
 * Keeps the notification settings for the provider and for each org. The provider settings are
 * loaded once at startup and, when a syslog server endpoint has a non-blank address, overlaid with
 * that address and port. Org settings are loaded from the repository on first use and cached in a
 * map. Updates go through the repository, and the stored result replaces the cache entry.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
import com.vmware.h4.cloud.repo.OrgNotificationConfigRepo;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.event.BaseNotificationConfigService;
import com.vmware.h4.common.model.Endpoint;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.spring.config.AppConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationConfigService extends BaseNotificationConfigService {

    private static final Logger log = LoggerFactory.getLogger(NotificationConfigService.class);

    @Autowired
    private LocalVcloudInventoryService vcloudInventoryService;

    @Autowired
    protected OrgNotificationConfigRepo orgConfigRepo;

    /**
     * Org settings cache keyed by org name. Entries are added on first lookup, replaced by
     * updateOrgConfig, and never removed here.
     */
    protected Map<String, OrgNotificationConfig> orgConfigs = new ConcurrentHashMap<>();

    public NotificationConfigService(LogbackConfigService logbackConfigService,
                                     AppConfig appConfig,
                                     SecretKeeper secretKeeper) {
        super(logbackConfigService, appConfig, secretKeeper, true);
    }

    /**
     * Synchronized, so concurrent first lookups for the same org read the repository only once.
     */
    public synchronized OrgNotificationConfig getOrgConfig(String org) {
        OrgNotificationConfig config = orgConfigs.get(org);
        if (config == null) {
            config = orgConfigRepo.getConfig(org);
            orgConfigs.put(org, config);
        }
        return config;
    }

    /**
     * Reads directly from the repository, bypassing and not filling the cache.
     */
    public List<OrgNotificationConfig> getAllOrgNotificationConfigs() {
        return orgConfigRepo.getAllConfigs();
    }

    public synchronized OrgNotificationConfig updateOrgConfig(OrgNotificationConfig config) {
        // check org exists
        vcloudInventoryService.getOrg(config.org);

        // The email password is encrypted before saving, and the cache stores the config the
        // repository returns, not the input.
        config = encryptOrgEmailPassword(config, secretKeeper);

        OrgNotificationConfig updatedConfig = orgConfigRepo.updateConfig(config);
        orgConfigs.put(config.org, updatedConfig);
        return updatedConfig;
    }

    protected static OrgNotificationConfig encryptOrgEmailPassword(
            OrgNotificationConfig config,
            SecretKeeper secretKeeper) {
        return config.withEmailSettings(encryptEmailSettings(config.emailSettings, secretKeeper));
    }

    @PostConstruct
    public void init() {
        // The syslog address and port from the logging configuration override the loaded values
        // only when the address is not blank.
        providerConfig = loadProviderConfig();
        // syslog config
        Endpoint syslogEndpoint = logbackConfigService.getSyslogServerEndpoint();
        if (syslogEndpoint != null && StringUtils.isNotBlank(syslogEndpoint.address)) {
            providerConfig = providerConfig.withSyslogAddress(syslogEndpoint.address)
                    .withSyslogPort(syslogEndpoint.port);
        }
    }

}
