/*
 * Reports a 400 error, code VAppTemplateSeedsNotSupportedException, when a seed vApp is given for
 * a vApp template; it takes no arguments.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "VAppTemplateSeedsNotSupportedException",
        defaultMessage = "Seed vApps are not supported for vApp Templates."
)
public class VAppTemplateSeedsNotSupportedException extends GenericServerException {
}
