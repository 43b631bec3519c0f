/*
 * Server error with HTTP status 500 for a failure while compressing virtual machine data. It takes
 * no arguments, and its fixed message has no placeholder.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "DataCompressionException",
      httpStatus = 500,
      defaultMessage = "Unexpected error occurred while compressing the virtual machine data.")
public class DataCompressionException extends GenericServerException {
}
