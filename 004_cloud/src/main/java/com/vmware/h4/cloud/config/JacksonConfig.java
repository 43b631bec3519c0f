/*
 * Adjusts the shared ObjectMapper once after injection, choosing strict or lenient JSON handling
 * from api.strict.deserialization.
 */
package com.vmware.h4.cloud.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.common.api.ServerRequestVersionProvider;
import com.vmware.h4.common.api.versioning.StrictJsonConverterFactory;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JacksonConfig {
    @Value("${api.strict.deserialization:true}")
    private String strictDeserialization;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private ServerRequestVersionProvider serverRequestVersionProvider;

    /**
     * Runs after the fields are injected and changes the injected ObjectMapper in place, so every
     * holder of that mapper sees the result.
     */
    @PostConstruct
    public void configure() {
        // parseBoolean is true only for "true" in any case; values such as "yes" or "1" take the
        // lenient branch.
        if (Boolean.parseBoolean(strictDeserialization)) {
            StrictJsonConverterFactory.configureObjectMapper(serverRequestVersionProvider, objectMapper);
        } else {
            // Lenient mode still sets up serialization, and it still rejects JSON null for
            // primitives and scalar coercion such as "5" into an int.
            StrictJsonConverterFactory.configureSerializer(serverRequestVersionProvider, objectMapper);
            objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
            objectMapper.configure(MapperFeature.ALLOW_COERCION_OF_SCALARS, false);
        }
    }
}
