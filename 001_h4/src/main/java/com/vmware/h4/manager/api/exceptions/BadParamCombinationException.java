/*
 * Exception for parameters that cannot be set together, reported as HTTP 400 with the comma-joined
 * parameter names in the message.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

@Fault(
    errorCode = "BadParamCombination",
    httpStatus = 400,
    defaultMessage = "The following params could not be set together: %s."
)
public class BadParamCombinationException extends GenericServerException {

    public final Collection<String> params;

    public BadParamCombinationException(String... params) {
        super(String.join(",", params));
        this.params = Arrays.asList(params);
    }

    /**
     * A call with a single String picks this overload over the varargs one. For example, "a,b"
     * gives params [a, b], and null gives an empty set.
     */
    public BadParamCombinationException(String params) {
        super(params);
        this.params = params == null ? Collections.emptySet() : Arrays.asList(params.split(","));
    }
}
