package com.vmware.h4.manager.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.common.api.ServerRequestVersionProvider;
import com.vmware.h4.common.api.versioning.StrictJsonConverterFactory;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This changes the application's shared ObjectMapper after injection, so every component using
 * that mapper sees these settings.
 */
@Component
public class JacksonConfig {

    /**
     * The value is read as a String and parsed with Boolean.parseBoolean. Only "true" in any case
     * selects strict mode; any other value, such as "yes", selects the lenient branch. The default
     * is true.
     */
    @Value("${api.strict.deserialization:true}")
    private String strictDeserialization;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ServerRequestVersionProvider serverRequestVersionProvider;

    @PostConstruct
    public void configure() {
        if (Boolean.parseBoolean(strictDeserialization)) {
            // In strict mode, StrictJsonConverterFactory does all the mapper setup.
            StrictJsonConverterFactory.configureObjectMapper(serverRequestVersionProvider,
                    objectMapper);
        } else {
            // Otherwise only the serializer side is set up by the factory, and the two
            // deserialization checks below are applied here.
            StrictJsonConverterFactory.configureSerializer(serverRequestVersionProvider,
                    objectMapper);

            /* failOnNullForPrimitives ensures that if a null value is sent as an input
               in a json representation for a primitive type then an exception is thrown
               instead of having the default value set. for instance if a null value is
               sent for an int in the json representation for a pojo it throws an exception
               instead of converting (null and set it to zero / default). */
            objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES,
                    true);

            /* with coercion to false we throw exception if the data received to convert
               to a pojo isn't of the required type. i.e. if it is of string and we are
               expecting a boolean it won't be coerced. */
            objectMapper.configure(MapperFeature.ALLOW_COERCION_OF_SCALARS,false);
        }
    }
}
