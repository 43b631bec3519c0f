/*
 * Supplies deserializers that parse a JSON response body into an H4ApiTask whose result has the
 * caller's class. Every deserializer from one factory shares the same ObjectMapper.
 */
package com.vmware.h4.manager.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.client.TaskDeserializerFactory;

import java.io.IOException;

public class H4ApiTaskDeserializerFactory implements TaskDeserializerFactory {

    private final ObjectMapper objectMapper;

    public H4ApiTaskDeserializerFactory() {
        this(new ObjectMapper());
    }

    public H4ApiTaskDeserializerFactory(ObjectMapper objectMapper){
        this.objectMapper = objectMapper;
    }

    @Override
    public <R,  T extends ApiTask<R>> ResponseDeserializer<T> deserializer(final Class<R> resultClz) {
        return (headers, responseStream)-> {
            JsonConverter.checkJsonContentType(headers);

            // Builds the type H4ApiTask<R> at run time, for example H4ApiTask<String> for
            // String.class. Otherwise erasure would leave Jackson without a type for the result
            // field.
            final JavaType valueType = objectMapper.getTypeFactory()
                .constructParametricType(H4ApiTask.class, resultClz);
            try {
                return objectMapper.readValue(responseStream, valueType);
            } catch (IOException e) {
                // Parse failures surface as an unchecked RuntimeException that carries the
                // IOException as its cause.
                throw new RuntimeException(e);
            }
        };
    }
}
