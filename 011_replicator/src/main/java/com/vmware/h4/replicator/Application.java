/*
 * Starts the replicator as a Spring Boot application through the shared SpringAppRunner, with
 * Spring Boot's servlet security auto-configuration left out of the context.
 */
package com.vmware.h4.replicator;

import com.vmware.h4.common.app.SpringAppRunner;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

/**
 * Spring Boot entry point to run the Replicator
 *
 */
@SpringBootApplication(exclude = SecurityAutoConfiguration.class)
public class Application {

    public static void main(String[] args) {
        SpringAppRunner.run(Application.class, args);
    }
}
