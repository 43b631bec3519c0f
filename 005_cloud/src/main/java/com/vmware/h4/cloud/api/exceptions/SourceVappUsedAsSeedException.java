/*
 * Reports a 400 error, code SourceVappUsedAsSeed, when the chosen seed vApp is the protected vApp
 * itself; it takes no arguments.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "SourceVappUsedAsSeed",
        defaultMessage = "The seed vApp can not be the same as the protected vApp.",
        httpStatus = 400
)
public class SourceVappUsedAsSeedException extends GenericServerException {
}
