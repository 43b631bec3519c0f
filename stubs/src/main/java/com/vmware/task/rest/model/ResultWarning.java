// Stand-in for the task library's ResultWarning: a warning of a task as sent over REST (error and optional cause).
package com.vmware.task.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;

import java.util.Objects;

public class ResultWarning {

    public final ApiError error;
    public final ApiError cause;

    @JsonCreator
    public ResultWarning(@JsonProperty("error") ApiError error, @JsonProperty("cause") ApiError cause) {
        this.error = error;
        this.cause = cause;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResultWarning that = (ResultWarning) o;
        return Objects.equals(error, that.error) && Objects.equals(cause, that.cause);
    }

    @Override
    public int hashCode() {
        return Objects.hash(error, cause);
    }

    @Override
    public String toString() {
        return "ResultWarning{error=" + error + ", cause=" + cause + '}';
    }
}
