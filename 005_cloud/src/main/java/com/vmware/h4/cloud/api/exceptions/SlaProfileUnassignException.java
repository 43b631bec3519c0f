/*
 * Reports a 400 error when an SLA profile cannot be unassigned from an org because that org's
 * replications still use it.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "SlaProfileUnassign",
        defaultMessage = "Cannot unassign SLA Profile with id '%s' and name '%s' from org '%s' because it is used in %s replications for that org."
)
public class SlaProfileUnassignException extends GenericServerException {
    public final String profileId;
    public final String profileName;
    public final String orgName;
    public final int replicationsCount;

    public SlaProfileUnassignException(String profileId, String profileName, String orgName, int replicationsCount) {
        // Turns the int count into text, e.g. 12 into "12", so the string constructor does all the
        // work.
        this(profileId, profileName, orgName, Integer.toString(replicationsCount));
    }

    public SlaProfileUnassignException(String profileId, String profileName, String orgName, String replicationsCount) {
        // The four arguments follow the placeholders in order: profile ID, profile name, org name,
        // replication count.
        super(profileId, profileName, orgName, replicationsCount);
        this.profileId = profileId;
        this.profileName = profileName;
        this.orgName = orgName;
        // Parsing back to int throws NumberFormatException if the string is not a decimal integer.
        this.replicationsCount = Integer.parseInt(replicationsCount);
    }
}
