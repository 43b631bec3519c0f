/*
 * Signals a server-side failure that the Fault annotation maps to HTTP 500 with its fixed error
 * code and default message.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500,
       errorCode = "FailedToRetrieveVcdFromLookupService",
       defaultMessage = "Unable to retrieve vCloud Director endpoint from the LookupService.")
public class FailedToRetrieveVcdFromLookupServiceException extends GenericServerException {
}
