/*
 * Signals that a payload could not be deserialized, reported as DeserializationError with HTTP
 * status 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="DeserializationError", defaultMessage="Deserialization failure.", httpStatus=500)
public class DeserializationException extends GenericServerException {
}
