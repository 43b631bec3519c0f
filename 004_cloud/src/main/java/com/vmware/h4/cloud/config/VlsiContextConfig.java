/*
 * Provides one SimpleContext bean, built from the two SimpleContext constants LOOKUP and SSO_ADMIN
 * passed in as a string array.
 */
package com.vmware.h4.cloud.config;

import com.vmware.vlsi.client.SimpleContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VlsiContextConfig {

   @Bean
   public SimpleContext simpleContext() {
      return new SimpleContext(new String[] {
                  SimpleContext.LOOKUP,
                  SimpleContext.SSO_ADMIN
            });
   }
}
