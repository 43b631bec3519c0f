/*
 * Builds response deserializers that read a JSON body into an ApiTask whose result type is chosen
 * at call time. Every deserializer it produces shares the one ObjectMapper.
 */
package com.vmware.h4.manager.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.client.TaskDeserializerFactory;

import java.io.IOException;

public class ApiTaskDeserializerFactory implements TaskDeserializerFactory {

   private final ObjectMapper objectMapper;

   public ApiTaskDeserializerFactory() {
      this(new ObjectMapper());
   }

   public ApiTaskDeserializerFactory(ObjectMapper mapper) {
      this.objectMapper = mapper;
   }

   public <R, T extends ApiTask<R>> ResponseDeserializer<T> deserializer(Class<R> responseClass) {
      return (headers, responseStream) -> {
         // The content-type check runs before any parsing, so a non-JSON response is rejected
         // before the stream is read.
         JsonConverter.checkJsonContentType(headers);

         // A parametric type is needed because ApiTask.class alone loses R to erasure. A read
         // failure is rethrown unchecked, with the IOException as its cause.
         JavaType type = objectMapper.getTypeFactory().constructParametricType(ApiTask.class, responseClass);
         try {
            return objectMapper.readValue(responseStream, type);
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      };
   }
}
