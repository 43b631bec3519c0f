/*
 * Server error with HTTP status 500 for a failure to initialize nfclib. It takes no arguments and
 * has a fixed message.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "NfcInitException",
      httpStatus = 500,
      defaultMessage = "Failed to initialize nfclib.")
public class NfcInitException extends GenericServerException {
}
