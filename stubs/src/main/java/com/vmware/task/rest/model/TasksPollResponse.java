// Stand-in for the task library's TasksPollResponse: the answer of a bulk task poll, one row of values per task in
// the order of propertyNames.
package com.vmware.task.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TasksPollResponse {

    public final List<String> propertyNames;
    public final List<List<Object>> values;

    @JsonCreator
    public TasksPollResponse(@JsonProperty("propertyNames") List<String> propertyNames,
                             @JsonProperty("values") List<List<Object>> values) {
        this.propertyNames = propertyNames;
        this.values = values;
    }

    @Override
    public String toString() {
        return "TasksPollResponse{propertyNames=" + propertyNames + ", values=" + values + '}';
    }
}
