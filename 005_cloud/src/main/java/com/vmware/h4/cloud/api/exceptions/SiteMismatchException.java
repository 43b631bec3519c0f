/*
 * Reports a 400 error when a connected peer reports a site name other than the one expected.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "SiteMismatchException", defaultMessage = "Cannot connect to site '%s' because it reports its site name as '%s'.", httpStatus = 400)
public class SiteMismatchException extends GenericServerException {

    public final String site;
    public final String peerSite;

    public SiteMismatchException(String site, String peerSite) {
        // Order matters here: site fills the first '%s' and peerSite the second, so swapping them
        // inverts the message.
        super(site, peerSite);
        this.site = site;
        this.peerSite = peerSite;
    }
}
