/*
 * Boots the cloud Spring application through the shared SpringAppRunner, with Spring Boot's
 * servlet security auto-configuration left out.
 */
package com.vmware.h4.cloud;

import com.vmware.h4.common.app.SpringAppRunner;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

@SpringBootApplication(exclude = {SecurityAutoConfiguration.class})
public class Application {

    public static void main(final String[] args) {
        SpringAppRunner.run(Application.class, args);
    }

}
