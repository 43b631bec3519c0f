/*
 * Reports a 400 error, code TemplateTrackingNotAvailableForMigrations, when source template
 * tracking is asked for on a migration; it takes no arguments.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "TemplateTrackingNotAvailableForMigrations",
        defaultMessage = "Source template tracking is not available for migrations "
)
public class TemplateTrackingNotAvailableForMigrations extends GenericServerException {
}
