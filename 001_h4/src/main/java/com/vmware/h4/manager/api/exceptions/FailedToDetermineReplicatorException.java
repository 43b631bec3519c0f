/*
 * Exception for the case where no operational replicator can be found at a site, mapped to HTTP
 * 400 with the site name filling the message.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "FailedToDetermineReplicator",
    defaultMessage = "Unable to find an operational replicator from site '%s'."
)
public class FailedToDetermineReplicatorException extends GenericServerException {

    public final String site;

    public FailedToDetermineReplicatorException(String site) {
        super(site);
        this.site = site;
    }
}
