/*
 * Starts the manager as a Spring Boot application through SpringAppRunner, with Spring Security's
 * servlet auto-configuration excluded from startup.
 */
package com.vmware.h4.manager;

import com.vmware.h4.common.app.SpringAppRunner;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

@SpringBootApplication(exclude = SecurityAutoConfiguration.class)
public class Application {
    public static void main(String[] args) {
        SpringAppRunner.run(Application.class, args);
    }
}
