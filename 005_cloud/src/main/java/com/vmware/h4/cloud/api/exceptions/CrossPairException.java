/*
 * Reports a failed pairing between a manager and a replicator as an HTTP 500 fault with code
 * CrossPairException, keeping the five identifying strings both as public fields and as message
 * arguments.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "CrossPairException",
        httpStatus = 500,
        defaultMessage = "Unable to pair the manager '%s' at site '%s' to the replicator '%s' (%s) at site '%s'."
)
public class CrossPairException extends GenericServerException {

    public final String managerApiUrl;
    public final String managerSite;
    public final String replicatorApiUrl;
    public final String replicatorId;
    public final String replicatorSite;

    public CrossPairException(String managerApiUrl, String managerSite, String replicatorApiUrl,
            String replicatorId, String replicatorSite) {
        // The array order must match the five placeholders in defaultMessage: manager URL, manager
        // site, replicator URL, replicator id, replicator site.
        super(new String[] { managerApiUrl, managerSite, replicatorApiUrl, replicatorId,
                replicatorSite });
        this.managerApiUrl = managerApiUrl;
        this.managerSite = managerSite;
        this.replicatorApiUrl = replicatorApiUrl;
        this.replicatorId = replicatorId;
        this.replicatorSite = replicatorSite;
    }

}
