/*
 * Reports a 400 error with code SlaProfileNameInUse when an SLA profile name is already used by
 * another profile.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "SlaProfileNameInUse",
        defaultMessage = "SLA Profile name '%s' is already in use. Please choose another one.",
        httpStatus = 400
)
public class SlaProfileNameInUseException extends GenericServerException {
    public final String profileName;

    public SlaProfileNameInUseException(String profileName) {
        // The name fills the single '%s' in the message.
        super(profileName);
        this.profileName = profileName;
    }
}
