/*
 * Rejects a disaster recovery request on a replication as a 400 fault with no fields or arguments.
 * Its fixed message directs the caller to planned migration instead.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailoverNotSupported", httpStatus = 400,
      defaultMessage = "The disaster recovery operation cannot be performed on this replication, "
            + "try performing the planned migration operation instead.")
public class FailoverNotSupportedException extends GenericServerException {
}
