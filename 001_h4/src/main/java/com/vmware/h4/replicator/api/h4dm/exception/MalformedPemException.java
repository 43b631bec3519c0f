/*
 * Client error with HTTP status 400, the only code in this package other than 500, for a malformed
 * PEM-encoded certificate.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "MalformedPemException",
      httpStatus = 400,
      defaultMessage = "The provided PEM-encoded certificate is malformed."
)
public class MalformedPemException extends GenericServerException {
}
