/*
 * Provides the telemetry helper and a live TelemetrySettings view built on RuntimeConfig. Each
 * getter reads the runtime config when it is called, so later changes to it take effect without
 * rebuilding the bean.
 */
package com.vmware.h4.manager.config;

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
	 * The default is computed in int as 1000*60*60*24*7 = 604800000 and fits in int;
	 * getUploadInterval widens it to long.
	 */
	@Value("${ceip.upload.interval:" + 1000 * 60 * 60 * 24 * 7 + "}")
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
				// Telemetry is on only when a local site is set, tunneling is enabled and the
				// telemetry setup is enabled; if any one is false, the setting is ignored.
				return runtimeConfig.isLocalSiteConfigured() && runtimeConfig.isV2V()
				       && runtimeConfig.getTelemetrySetup().enabled;
			}

			public String getCollectorId() {
				return "vCAv";
			}

			public String getInstanceId() {
				return runtimeConfig.instanceUuid().toString();
			}

			public String getProductPrefix() {
				return "vcav_v2v";
			}

			public String getTelemetryEnv() {
				return runtimeConfig.getTelemetrySetup().environment;
			}

			public long getUploadInterval() {
				return ceipUploadInterval;
			}
		};
	}
}
