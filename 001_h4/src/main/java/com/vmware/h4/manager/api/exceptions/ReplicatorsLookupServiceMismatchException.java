/*
 * Exception for locally paired replicators whose lookup service URLs disagree, reported as HTTP
 * 400 with a fixed message. It declares no fields or constructors.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "ReplicatorsLookupServiceMismatch",
       httpStatus = 400,
       defaultMessage = "One or more of the locally paired Replicators' have mismatching lookup service URLs.")
public class ReplicatorsLookupServiceMismatchException extends GenericServerException {
}
