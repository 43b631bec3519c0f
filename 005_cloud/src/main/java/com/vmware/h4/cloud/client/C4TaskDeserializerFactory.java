/*
 * Supplies response deserializers that read a task body as a C4ApiTask whose result field is typed
 * by the caller's response class. Every deserializer this factory returns uses the same
 * ObjectMapper, either one passed in or a new default mapper.
 */
package com.vmware.h4.cloud.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.va.client.TaskDeserializerFactory;

import java.io.IOException;

public class C4TaskDeserializerFactory implements TaskDeserializerFactory {

    /**
     * Shared by all deserializers returned from deserializer, so any configuration on it applies
     * to each of them.
     */
    private final ObjectMapper objectMapper;

    public C4TaskDeserializerFactory() {
        this(new ObjectMapper());
    }

    public C4TaskDeserializerFactory(ObjectMapper mapper) {
        this.objectMapper = mapper;
    }

    @Override
    public <R, T extends ApiTask<R>> ResponseDeserializer<T> deserializer(Class<R> responseClass) {
        // The JSON content type is checked before the body is parsed. IOException is rethrown
        // unchecked, and the result is not checked to be a T.
        return (headers, responseStream) ->  {
            JsonConverter.checkJsonContentType(headers);
            // For String.class this builds the type C4ApiTask<String>, so Jackson maps the task's
            // result to that class.
            JavaType type = objectMapper.getTypeFactory().constructParametricType(C4ApiTask.class, responseClass);
            try {
                return objectMapper.readValue(responseStream, type);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
    }

}
