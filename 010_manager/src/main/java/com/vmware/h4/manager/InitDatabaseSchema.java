package com.vmware.h4.manager;

import com.vmware.h4.common.db.DbPropertiesConfigurer;
import com.vmware.h4.manager.config.JpaConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * The Initialize Database Schema.
 */
@Configuration
@EnableAutoConfiguration
public class InitDatabaseSchema {

    /**
     * The main method.
     *
     * @param args the arguments
     */
    public static void main(String[] args) {
        // Set DB properties, using the first argument if one is given
        DbPropertiesConfigurer.configureDbProperties(args.length > 0 ? args[0] : null, "h4manager");
        // Created after the DB properties are configured, so they are in place when the context
        // starts.
        SpringApplication app = new SpringApplication(InitDatabaseSchema.class, JpaConfig.class);
        // No web server starts, since this program only needs the JPA setup.
        app.setWebApplicationType(WebApplicationType.NONE);
        // The context does all its work during startup, so closing it right after run lets the
        // program exit instead of staying alive.
        app.run(args).close();
    }
}
