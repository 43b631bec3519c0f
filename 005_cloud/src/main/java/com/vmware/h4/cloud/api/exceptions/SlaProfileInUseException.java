/*
 * Reports a 400 error when an SLA profile cannot be edited because replications still use it,
 * keeping the count as text for the message and as an int field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "SlaProfileInUse",
        defaultMessage = "Cannot edit SLA Profile with id '%s' and name '%s', because it is used by %s replications.")
public class SlaProfileInUseException extends GenericServerException {
    public final String profileId;
    public final String profileName;
    public final int replicationsCount;

    public SlaProfileInUseException(String profileId, String profileName, int replicationsCount) {
        // Converts the count to text so both constructors share one path, e.g. 3 becomes "3" and
        // is parsed back to 3.
        this(profileId, profileName, Integer.toString(replicationsCount));
    }

    public SlaProfileInUseException(String profileId, String profileName, String replicationsCount) {
        super(profileId, profileName, replicationsCount);
        this.profileId = profileId;
        this.profileName = profileName;
        // Throws NumberFormatException if the string is not a decimal integer, such as "many".
        this.replicationsCount = Integer.parseInt(replicationsCount);
    }
}
