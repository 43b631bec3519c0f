/*
 * Supplies Spring Boot Actuator's HTTP trace repository as an H4TraceRepository, whose capacity
 * comes from actuator.trace.capacity and is 100 when that property is unset.
 */
package com.vmware.h4.tunnel.config;

import com.vmware.h4.common.diagnostics.actuator.H4TraceRepository;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.trace.http.HttpTraceRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ActuatorConfig {

   @Bean
   public HttpTraceRepository traceRepository (
        @Value("${actuator.trace.capacity:100}") int capacity) {
      return new H4TraceRepository(capacity);
   }

}
