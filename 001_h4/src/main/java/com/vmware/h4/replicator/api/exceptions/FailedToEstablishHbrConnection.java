/*
 * Marks a failed connection to HBR as a 500 fault with no fields and a message without
 * placeholders.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, defaultMessage = "Failed to establish connection to HBR.", errorCode = "FailedToEstablishHbrConnection")
public class FailedToEstablishHbrConnection extends GenericServerException {
}
