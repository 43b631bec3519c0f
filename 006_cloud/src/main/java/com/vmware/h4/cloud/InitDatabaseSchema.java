/*
 * Boots a non-web Spring context with JpaConfig, after configuring database properties from the
 * optional first argument, then closes it once startup completes.
 */
package com.vmware.h4.cloud;

import com.vmware.h4.cloud.config.JpaConfig;
import com.vmware.h4.common.db.DbPropertiesConfigurer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableAutoConfiguration
public class InitDatabaseSchema {
	
	public static void main(String[] args) {
		// Passes null when no argument is given, avoiding an index error.
		DbPropertiesConfigurer.configureDbProperties(args.length > 0 ? args[0] : null, "h4cloud");
		SpringApplication app = new SpringApplication(InitDatabaseSchema.class, JpaConfig.class);
		app.setWebApplicationType(WebApplicationType.NONE);
		// Closing right after run limits the process to startup work.
		app.run(args).close();
	}

}
