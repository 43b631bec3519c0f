/*
 * Reports, with HTTP 500, that a name is already in use. The name fills the single message
 * placeholder and is also kept as a public final field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "DuplicateNameException",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "The name '%s' is already used. Please use another one."
)
public class DuplicateNameException extends GenericServerException {
    public final String name;

    public DuplicateNameException(String name) {
        super(name);
        this.name = name;
    }
}
