/*
 * Tunes the application's ObjectMapper once, after injection, according to
 * api.strict.deserialization, which defaults to true.
 */
package com.vmware.h4.replicator.config;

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

   @PostConstruct
   public void configure() {
      // Boolean.parseBoolean accepts only "true", case-insensitively, so values such as "yes" or
      // "1" select the lenient branch.
      if (Boolean.parseBoolean(strictDeserialization)) {
         StrictJsonConverterFactory.configureObjectMapper(serverRequestVersionProvider, objectMapper);
      }
      else {
         // Only serialization is configured from the version provider here.
         StrictJsonConverterFactory.configureSerializer(serverRequestVersionProvider, objectMapper);
         // Deserialization strictness features applied additionally as we are in lenient mode
         objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
         // With scalar coercion off, a JSON string such as "5" is rejected for a numeric field
         // instead of being converted.
         objectMapper.configure(MapperFeature.ALLOW_COERCION_OF_SCALARS, false);
      }
   }
}
