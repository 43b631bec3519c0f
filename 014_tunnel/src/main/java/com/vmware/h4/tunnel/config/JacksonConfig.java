package com.vmware.h4.tunnel.config;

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

   /**
    * Kept as a String and read with Boolean.parseBoolean, so any value other than "true" in any
    * case turns strict mode off.
    */
   @Value("${api.strict.deserialization:true}")
   private String strictDeserialization;

   @Autowired
   private ObjectMapper objectMapper;

   @Autowired
   private ServerRequestVersionProvider serverRequestVersionProvider;

   /**
    * Runs once during context startup and changes the injected ObjectMapper in place.
    */
   @PostConstruct
   public void configure() {
      if (Boolean.parseBoolean(strictDeserialization)) {
         StrictJsonConverterFactory.configureObjectMapper(serverRequestVersionProvider, objectMapper);
      } else {
         // If json parsing is not configured to be strict, configure only the serializer inclusion options.
         StrictJsonConverterFactory.configureSerializer(serverRequestVersionProvider, objectMapper);
         // Even when the deserialization strictness is off, we do want to fail on null for primitives,
         //   because otherwise user gets a rather inscrutable exception without helpful error message.
         objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
         // Even when the deserialization strictness is off, disabling the string->scalar coercion can help
         //   seeing type errors by the user, which, again, we consider more useful than silently converting
         //   the values.
         objectMapper.configure(MapperFeature.ALLOW_COERCION_OF_SCALARS, false);
      }
   }
}
