/*
 * Exposes one shared SimpleContext bean, built with the LOOKUP and SSO_ADMIN constants as its two
 * entries.
 */
package com.vmware.h4.tunnel.config;

import com.vmware.vlsi.client.SimpleContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VlsiContextConfig {
  @Bean
  public SimpleContext simpleContext() {
    return new SimpleContext(
        new String[] { SimpleContext.LOOKUP, SimpleContext.SSO_ADMIN });
  }
}
