/*
 * Starts the tunnel Spring Boot service through SpringAppRunner, with Spring Boot's servlet
 * security auto-configuration left out of the context.
 */
package com.vmware.h4.tunnel;

import com.vmware.h4.common.app.SpringAppRunner;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

@SpringBootApplication(exclude = {SecurityAutoConfiguration.class})
public class Application {

   public static void main(String args[]) {
      SpringAppRunner.run(Application.class, args);
   }
}
