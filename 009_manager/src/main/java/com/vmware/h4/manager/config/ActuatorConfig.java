/*
 * Supplies the HTTP trace repository that Spring Boot Actuator stores request traces in, holding
 * up to actuator.trace.capacity entries, or 100 when that property is unset.
 */
package com.vmware.h4.manager.config;

import com.vmware.h4.common.diagnostics.actuator.H4TraceRepository;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.trace.http.HttpTraceRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ActuatorConfig {
    @Bean
    public HttpTraceRepository traceRepository(@Value("${actuator.trace.capacity:100}") int capacity) {
        return new H4TraceRepository(capacity);
    }
}
