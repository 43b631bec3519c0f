/*
 * Supplies telemetry beans for the onprem profile: a TelemetryHelper, and TelemetrySettings whose
 * methods read RuntimeConfig on every call. Changes to SSO info or to the telemetry setup
 * therefore take effect without rebuilding the bean.
 */
package com.vmware.h4.replicator.config;

import com.vmware.h4.common.telemetry.TelemetryHelper;
import com.vmware.h4.common.telemetry.TelemetrySettings;
import com.vmware.util.HashUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("onprem")
public class TelemetryConfig {

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Stored as an int and widened to long when getUploadInterval returns it.
     */
    @Value("${ceip.upload.interval:604800000}")
    protected int ceipUploadInterval;

    @Bean
    public TelemetryHelper telemetryHelper() {
        return new TelemetryHelper(new HashUtil());
    }

    @Bean
    public TelemetrySettings telemetrySettings() {
        return new TelemetrySettings() {
            @Override
            public boolean isTelemetryEnabled() {
                // Telemetry counts as enabled only when SSO info exists and the setup flag is on.
                // When SSO info is null, the setup is never read.
                return runtimeConfig.ssoInfo() != null && runtimeConfig.getTelemetrySetup().enabled;
            }

            @Override
            public String getCollectorId() {
                return "vCAv";
            }

            @Override
            public String getInstanceId() {
                return runtimeConfig.instanceUuid().toString();
            }

            @Override
            public String getProductPrefix() {
                return "vcav";
            }

            @Override
            public String getTelemetryEnv() {
                return runtimeConfig.getTelemetrySetup().environment;
            }

            @Override
            public long getUploadInterval() {
                return ceipUploadInterval;
            }
        };
    }

}
