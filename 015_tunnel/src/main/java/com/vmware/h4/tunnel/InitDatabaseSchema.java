package com.vmware.h4.tunnel;

import com.vmware.h4.common.db.DbPropertiesConfigurer;
import com.vmware.h4.tunnel.config.JpaConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * Utility class to create the system database schema.
 *
 */
@Configuration
@EnableAutoConfiguration
public class InitDatabaseSchema {
  /**
   * The first argument is optional and is passed as null when absent; all arguments also go to
   * Spring.
   */
  public static void main(final String[] args) {
    // Configure DB properties.
    DbPropertiesConfigurer.configureDbProperties(args.length > 0 ? args[0] : null, "h4tunnel");

    // Create and run a non-web application, then close its context
    SpringApplication app = new SpringApplication(InitDatabaseSchema.class, JpaConfig.class);
    // No web server is started, so only the JPA context is built.
    app.setWebApplicationType(WebApplicationType.NONE);
    // Closing right after startup lets the process exit.
    app.run(args).close();
  }
}
