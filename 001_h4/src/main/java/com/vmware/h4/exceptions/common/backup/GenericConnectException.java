/*
 * Argument-less exception with status 500 and a fixed message for a connection failure that has no
 * more specific type.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "GenericConnect",
        defaultMessage = "Generic connection error.",
        httpStatus = 500
)
public class GenericConnectException extends GenericServerException {
}
