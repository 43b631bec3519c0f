/*
 * Supplies the default source IP rules for admin sessions: the configured admin allow-from rules
 * when there are any, otherwise rules that the config service builds from the configured tunnels.
 */
package com.vmware.h4.cloud.security;

import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.security.H4SourceIpAuthorizer;
import com.vmware.spring.security.SourceIpAuthorizer;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class C4SourceIpAuthorizer extends H4SourceIpAuthorizer {

    private ConfigService configService;

    public C4SourceIpAuthorizer(RuntimeConfigBase runtimeConfig, ConfigService configService) {
        super(runtimeConfig);
        this.configService = configService;
    }

    @Override
    public List<SourceIpAuthorizer.Rule> defaultRules() {
        List<SourceIpAuthorizer.Rule> adminSessionRules = runtimeConfig.getAdminAllowFrom();
        // A non-empty configured list wins outright; the tunnel-based rules are used only when
        // that list is empty.
        if (!adminSessionRules.isEmpty()) {
            return adminSessionRules;
        }
        return configService.mkMultiTunnelAdminAllowFromRules(runtimeConfig.tunnelSettings().tunnels);
    }
}
