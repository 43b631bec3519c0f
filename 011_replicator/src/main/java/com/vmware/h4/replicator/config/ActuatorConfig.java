package com.vmware.h4.replicator.config;

import com.vmware.h4.common.diagnostics.actuator.H4TraceRepository;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.trace.http.HttpTraceRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Here Traces (Web API calls) are tracked for the actuator.
 * Max size can be specified.
 */
@Configuration
public class ActuatorConfig {

   /**
    * Keeps at most actuator.trace.capacity traced calls, 100 by default.
    */
   @Bean
   public HttpTraceRepository traceRepository(
         @Value("${actuator.trace.capacity:100}") int capacity) {
      return new H4TraceRepository(capacity);
   }
}
