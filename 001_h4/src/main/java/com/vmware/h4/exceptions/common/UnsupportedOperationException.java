/*
 * Status 400 exception; code in this package that names UnsupportedOperationException gets this
 * class, because same-package types shadow java.lang.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "UnsupportedOperation",
        httpStatus = 400,
        defaultMessage = "The operation is not supported."
)
public class UnsupportedOperationException extends GenericServerException {
}
