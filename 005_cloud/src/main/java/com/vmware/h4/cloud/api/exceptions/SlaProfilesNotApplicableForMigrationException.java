/*
 * Reports a 400 error, code SlaProfilesNotApplicableForMigration, when SLA profiles are given for
 * a migration; it takes no arguments because the message has no placeholder.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "SlaProfilesNotApplicableForMigration",
        defaultMessage = "SLA Profiles are not applicable for migrations"
)
public class SlaProfilesNotApplicableForMigrationException extends GenericServerException {
}
