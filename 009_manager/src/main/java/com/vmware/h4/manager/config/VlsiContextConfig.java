/*
 * Registers one SimpleContext bean built from the VIMBASE, LOOKUP and SSO_ADMIN constants, of the
 * type that VlsiConfig autowires into its ctx field.
 */
package com.vmware.h4.manager.config;

import com.vmware.vlsi.client.SimpleContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VlsiContextConfig {

   @Bean
   public SimpleContext simpleContext() {
      return new SimpleContext(
            new String[] { SimpleContext.VIMBASE, SimpleContext.LOOKUP, SimpleContext.SSO_ADMIN });
   }
}
