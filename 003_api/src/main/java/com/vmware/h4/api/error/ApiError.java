/*
 * Carries one API error across the wire. It can be built three ways: by Jackson from JSON, from a
 * thrown GenericServerException, or from a positional list. The exception path takes the error
 * code from the class's @Fault annotation via FaultUtils and keeps the already formatted message.
 * A receiver can then pass code and args to GenericServerExceptionProvider to rebuild a matching
 * exception. Equality and hashing cover all four fields, with args compared by content.
 */
package com.vmware.h4.api.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Standardizes error handling for API calls.
 */

@ApiModel(description = "Represents an error that occurred during the execution of an API call "
        + "or workflow.")
public class ApiError {

    /**
     * Matches a Fault errorCode, which is the key GenericServerExceptionProvider uses to pick the
     * exception class.
     */
    @ApiModelProperty(value = "Specific error code.", example = "Forbidden")
    @NotNull
    public final String code;

    /**
     * Detailed error message.
     */
    @ApiModelProperty(value = "Detailed error message.", example = "Permission denied.")
    @NotNull
    public final String msg;

    /**
     * Positional arguments applied to <pre>msg</pre> in {@link GenericServerException#getMessage()}.
     */
    @ApiModelProperty(value = "Positional arguments.", example = "[ ]")
    public final String[] args;

    /**
     * Information about the exception type, and the stack trace.
     */
    @ApiModelProperty(value = "Exception stacktrace.", example = "com.vmware.h4.api.error.exceptions"
            + ".PermissionDeniedException: Permission denied.")
    public final String stacktrace;

    /**
     * Used by Jackson; each parameter binds to the JSON property of the same name, so a property
     * missing from the JSON arrives as null.
     */
    @JsonCreator
    public ApiError(@JsonProperty("code") String code, @JsonProperty("msg") String msg,
                    @JsonProperty("args") String[] args, @JsonProperty("stacktrace")
                            String stacktrace) {
        this.code = code;
        this.msg = msg;
        this.args = args;
        this.stacktrace = stacktrace;
    }

    /**
     * msg is already formatted: a TaskNotFoundException with args ["t1"] gives "Task 't1' was not
     * found.". args is the exception's own array, not a copy.
     */
    public ApiError(GenericServerException exception, String stacktrace) {
        this(FaultUtils.getErrorCode(exception.getClass()),
                exception.getMessage(),
                exception.args,
                stacktrace);
    }

    /**
     * Expects the order code, msg, args, stacktrace, with index 2 a list of strings; any other
     * shape fails with a cast or index exception.
     */
    public ApiError(List<Object> values) {
        this.code = (String) values.get(0);
        this.msg = (String) values.get(1);
        this.args = ((List<String>) values.get(2)).toArray(new String[0]);
        this.stacktrace = (String) values.get(3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApiError apiError = (ApiError) o;

        if (code != null ? !code.equals(apiError.code) : apiError.code != null)
            return false;
        if (msg != null ? !msg.equals(apiError.msg) : apiError.msg != null)
            return false;
        // Arrays.equals compares args element by element and treats two null arrays as equal.
        if (!Arrays.equals(args, apiError.args)) return false;
        return stacktrace != null ? stacktrace.equals(apiError.stacktrace) : apiError.stacktrace == null;
    }

    @Override
    public int hashCode() {
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(args);
        result = 31 * result + (stacktrace != null ? stacktrace.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ApiError{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", args=" + Arrays.toString(args) +
                ", stacktrace='" + stacktrace + '\'' +
                '}';
    }
}
