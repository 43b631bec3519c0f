/*
 * Signals that a requested name is already taken, as an HTTP 500 fault whose message quotes that
 * name, which is also kept in the public name field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "DuplicateNameException",
        httpStatus = 500,
        defaultMessage = "The name '%s' is already used. Please use another one."
)
public class DuplicateNameException extends GenericServerException {

    public final String name;

    public DuplicateNameException(String name) {
        super(new String[] { name });
        this.name = name;
    }
}
