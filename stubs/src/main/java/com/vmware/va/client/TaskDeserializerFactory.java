// Stand-in for the appliance management client's TaskDeserializerFactory: reads a task answer bound to the
// task result's class (each service client supplies its own task type).
package com.vmware.va.client;

import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.task.rest.model.ApiTask;

public interface TaskDeserializerFactory {
    <R, T extends ApiTask<R>> ResponseDeserializer<T> deserializer(Class<R> resultClass);
}
