/*
 * Exposes one CertificateRetriever bean, so components that inject it share a single instance.
 */
package com.vmware.h4.cloud.config;

import com.vmware.h4.common.util.CertificateRetriever;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VlsiConfig {

   @Bean
   public CertificateRetriever certRetriever() {
      return new CertificateRetriever();
   }
}
