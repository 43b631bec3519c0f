/*
 * Signals a generic client-side network failure, reported under error code CommunicationError with
 * HTTP status 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="CommunicationError", defaultMessage="Generic network error occurred at the client side.", httpStatus=500)
public class CommunicationException extends GenericServerException {
}
