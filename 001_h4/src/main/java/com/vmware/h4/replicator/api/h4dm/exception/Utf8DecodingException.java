/*
 * Server error with HTTP status 500 for an operation aborted by a UTF-8 decoding failure. It takes
 * no arguments and has a fixed message.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "Utf8DecodingException",
      httpStatus = 500,
      defaultMessage = "The operation is aborted because of unexpected UTF8 decoding failure.")
public class Utf8DecodingException extends GenericServerException {
}
