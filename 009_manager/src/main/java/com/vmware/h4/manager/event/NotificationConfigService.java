/*
 * Loads the provider notification config at startup. When logging already has a syslog server
 * endpoint with a non-blank address, that endpoint's address and port replace the config's syslog
 * values.
 */
package com.vmware.h4.manager.event;

import com.vmware.h4.common.event.BaseNotificationConfigService;
import com.vmware.h4.common.model.Endpoint;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.spring.config.AppConfig;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NotificationConfigService extends BaseNotificationConfigService {
    private static final Logger log = LoggerFactory.getLogger(NotificationConfigService.class);

    public NotificationConfigService(LogbackConfigService logbackConfigService, AppConfig appConfig, SecretKeeper secretKeeper) {
        super(logbackConfigService, appConfig, secretKeeper, false);
    }

    @PostConstruct
    public void init() {
        providerConfig = loadProviderConfig();
        Endpoint syslogEndpoint = logbackConfigService.getSyslogServerEndpoint();
        // The Logback syslog endpoint takes precedence over the loaded config; a null endpoint or
        // a blank address keeps the loaded syslog values.
        if (syslogEndpoint != null && StringUtils.isNotBlank(syslogEndpoint.address)) {
            providerConfig = providerConfig.withSyslogAddress(syslogEndpoint.address)
                    .withSyslogPort(syslogEndpoint.port);
        }
    }
}
