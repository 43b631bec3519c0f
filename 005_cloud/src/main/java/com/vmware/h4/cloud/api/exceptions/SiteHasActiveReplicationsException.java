/*
 * Blocks removing a site while it still has active replications, as an HTTP 400 fault whose
 * message names the site and asks that they be stopped first.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "SiteHasActiveReplications",
        defaultMessage = "Site '%s' has active replications and can not be removed. Stop them " +
                         "and try again.")
public class SiteHasActiveReplicationsException extends GenericServerException {

    public final String site;

    public SiteHasActiveReplicationsException(String site) {
        super(new String[] { site });
        this.site = site;
    }

}
