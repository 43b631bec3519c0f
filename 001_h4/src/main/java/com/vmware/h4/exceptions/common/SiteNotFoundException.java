/*
 * Reports an unknown peer site, declaring HTTP status 404; the site value is echoed into the
 * message and exposed as a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 404,
    errorCode = "SiteNotFound",
    defaultMessage = "Peer site '%s' was not found."
)
public class SiteNotFoundException extends GenericServerException {

    public final String site;

    public SiteNotFoundException(String site) {
        super(site);
        this.site = site;
    }
}
