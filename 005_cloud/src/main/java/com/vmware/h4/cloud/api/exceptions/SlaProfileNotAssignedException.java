/*
 * Reports a 400 error, code SlaProfileNotAssigned, stating that an SLA profile is not assigned to
 * an organization.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "SlaProfileNotAssigned",
    defaultMessage = "SLA Profile with id '%s' and name '%s' is not assigned to org '%s'."
)
public class SlaProfileNotAssignedException extends GenericServerException {
    public final String profileId;
    public final String profileName;
    public final String orgName;

    public SlaProfileNotAssignedException(String profileId, String profileName, String orgName) {
        // The order profile ID, profile name, org name matches the three '%s' placeholders, so
        // callers must not reorder the arguments.
        super(profileId, profileName, orgName);
        this.profileId = profileId;
        this.profileName = profileName;
        this.orgName = orgName;
    }
}
