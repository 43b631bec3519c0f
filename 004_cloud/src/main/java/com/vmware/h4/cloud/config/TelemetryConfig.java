/*
 * Supplies the telemetry beans. It provides a TelemetryHelper with its own HashUtil, and a
 * TelemetrySettings view built over RuntimeConfig. The settings object reads RuntimeConfig on each
 * call, so changes to the local site or telemetry setup take effect without rebuilding the bean.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.common.telemetry.TelemetryHelper;
import com.vmware.h4.common.telemetry.TelemetrySettings;
import com.vmware.util.HashUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TelemetryConfig {

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Injected as int; the default 604800000 fits within the int range.
     */
    @Value("${ceip.upload.interval:604800000}")
    protected int ceipUploadInterval;

    @Bean
    public TelemetryHelper telemetryHelper() {
        return new TelemetryHelper(new HashUtil());
    }

    @Bean
    public TelemetrySettings telemetrySettings() {
        // The anonymous class reads the autowired runtimeConfig field each time a method runs, not
        // a copy taken at bean creation.
        return new TelemetrySettings() {
            @Override
            public boolean isTelemetryEnabled() {
                // Telemetry counts as enabled only when a local site is configured and the
                // telemetry setup is enabled; either one false turns it off.
                return runtimeConfig.isLocalSiteConfigured()
                        && runtimeConfig.getTelemetrySetup().enabled;
            }

            public String getCollectorId() {
                return "vCAv";
            }

            @Override
            public String getInstanceId() {
                return runtimeConfig.instanceUuid().toString();
            }

            public String getProductPrefix() {
                return "vcav";
            }

            public String getTelemetryEnv() {
                return runtimeConfig.getTelemetrySetup().environment;
            }

            // The int property is widened to long on return.
            public long getUploadInterval() {
                return ceipUploadInterval;
            }
        };
    }
}
