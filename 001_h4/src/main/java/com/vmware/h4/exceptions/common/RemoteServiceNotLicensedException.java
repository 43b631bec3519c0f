/*
 * Reports, with HTTP status 400, that the remote service at a named site is unlicensed.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "RemoteServiceNotLicensed",
    defaultMessage = "The remote service at site '%s' is not licensed. Make sure it has a valid license and try again."
)
public class RemoteServiceNotLicensedException extends GenericServerException {

    public final String site;

    /**
     * The site value fills the single placeholder and is kept in the public field.
     */
    public RemoteServiceNotLicensedException(String site) {
        super(site);
        this.site = site;
    }
}
