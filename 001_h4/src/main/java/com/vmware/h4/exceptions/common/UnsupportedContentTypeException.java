/*
 * Argument-less exception declared with HTTP status 415, Unsupported Media Type, for a request
 * content-type that is not supported.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "UnsupportedContentType",
        httpStatus = 415,
        defaultMessage = "The given content-type is not supported."
)
public class UnsupportedContentTypeException extends GenericServerException {
}
