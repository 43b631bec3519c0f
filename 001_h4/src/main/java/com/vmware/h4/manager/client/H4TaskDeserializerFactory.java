/*
 * Produces ResponseDeserializers that check a response's JSON content type and read its body into
 * an ApiTask whose result is of the class the caller names. One ObjectMapper, either given or
 * newly created, is shared by every deserializer this factory returns.
 */
package com.vmware.h4.manager.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.client.TaskDeserializerFactory;

import java.io.IOException;

public class H4TaskDeserializerFactory implements TaskDeserializerFactory {

   private final ObjectMapper objectMapper;

   public H4TaskDeserializerFactory() {
      this(new ObjectMapper());
   }

   public H4TaskDeserializerFactory(ObjectMapper objectMapper) {
      this.objectMapper = objectMapper;
   }

   @Override
   public <R, T extends ApiTask<R>> ResponseDeserializer<T>
   deserializer(Class<R> responseClass) {
      // The content-type check runs before any parsing, so a non-JSON response fails before its
      // body is read.
      return (headers, responseStream) -> {
         JsonConverter.checkJsonContentType(headers);
         // Builds the generic type ApiTask<R> so that Jackson creates the result as an instance of
         // responseClass; for example, String.class gives ApiTask<String>.
         JavaType type = objectMapper
                 .getTypeFactory()
                 .constructParametricType(ApiTask.class, responseClass);
         try {
            return objectMapper.readValue(responseStream, type);
         } catch (IOException e) {
            // The IOException from reading or mapping is rethrown unchecked, with the original
            // kept as its cause.
            throw new RuntimeException(e);
         }
      };
   }

}
