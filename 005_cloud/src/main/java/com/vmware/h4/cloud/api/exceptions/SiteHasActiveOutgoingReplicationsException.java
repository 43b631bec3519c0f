/*
 * Reports a 400 error, code SiteHasActiveOutgoingReplications, for a site that still has outgoing
 * replications.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "SiteHasActiveOutgoingReplications",
        defaultMessage = "There are active outgoing replications, related to site '%s'"
)
public class SiteHasActiveOutgoingReplicationsException extends GenericServerException {
    public final String site;

    public SiteHasActiveOutgoingReplicationsException(String site) {
        // The site fills the single '%s' placeholder, and the public field keeps the same value
        // for callers.
        super(site);
        this.site = site;
    }
}
