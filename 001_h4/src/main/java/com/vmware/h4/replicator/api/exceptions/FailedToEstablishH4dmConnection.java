/*
 * Marks a failed connection to h4dm as a 500 fault; it carries no fields and its message has no
 * placeholders.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, defaultMessage = "Failed to establish connection to h4dm.", errorCode = "FailedToEstablishH4dmConnection")
public class FailedToEstablishH4dmConnection extends GenericServerException {
}
