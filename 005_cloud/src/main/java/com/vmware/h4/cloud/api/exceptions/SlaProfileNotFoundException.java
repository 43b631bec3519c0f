/*
 * Reports a 404 error with code SlaProfileNotFound for an unknown SLA profile ID.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 404,
        errorCode = "SlaProfileNotFound",
        defaultMessage = "SLA Profile with id '%s' is not found."
)
public class SlaProfileNotFoundException extends GenericServerException {
    public final String profileId;

    public SlaProfileNotFoundException(String profileId) {
        // The ID fills the message's one '%s' placeholder.
        super(profileId);
        this.profileId = profileId;
    }
}
