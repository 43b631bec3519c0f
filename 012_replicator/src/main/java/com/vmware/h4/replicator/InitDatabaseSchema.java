package com.vmware.h4.replicator;

import com.vmware.h4.common.db.DbPropertiesConfigurer;
import com.vmware.h4.replicator.config.JpaConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * Standalone tool that configures the database properties, starts a non-web Spring
 * application context with the JPA config and closes it again right away.
 */
@Configuration
@EnableAutoConfiguration
public class InitDatabaseSchema {

  public static void main(String[] args) {
    // Must run before the context is built so the database properties are in place at startup; the
    // first argument is optional and null is passed when absent.
    DbPropertiesConfigurer.configureDbProperties(args.length > 0 ? args[0] : null, "h4replicator");

    SpringApplication app = new SpringApplication(InitDatabaseSchema.class, JpaConfig.class);
    // NONE keeps Spring from starting an embedded web server.
    app.setWebApplicationType(WebApplicationType.NONE);
    // Closing right after startup ends the tool once the context has initialized.
    app.run(args).close();
  }
}
