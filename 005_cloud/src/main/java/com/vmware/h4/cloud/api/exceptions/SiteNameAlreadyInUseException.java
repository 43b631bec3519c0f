/*
 * Reports a 400 error with code SiteNameAlreadyInUse when a chosen site name is already taken.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "SiteNameAlreadyInUse",
        defaultMessage = "Site name '%s' is already in use. Please choose another one.",
        httpStatus = 400
)
public class SiteNameAlreadyInUseException extends GenericServerException {
    public final String site;

    public SiteNameAlreadyInUseException(String site) {
        // The name is the only argument and matches the one '%s' in the message.
        super(site);
        this.site = site;
    }
}
