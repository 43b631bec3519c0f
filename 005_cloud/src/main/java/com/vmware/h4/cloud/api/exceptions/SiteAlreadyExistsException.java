/*
 * Reports a 400 error with code SiteAlreadyExists when a requested site ID is already taken.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "SiteAlreadyExists",
        defaultMessage = "Site already exists: '%s'. Please choose another name."
)
public class SiteAlreadyExistsException extends GenericServerException {
    public final String siteId;

    public SiteAlreadyExistsException(String siteId) {
        // The ID goes to the superclass to fill the single '%s' in the default message.
        super(siteId);
        this.siteId = siteId;
    }
}
