/*
 * Reports with HTTP 500 that a manager at one site could not be paired with a replicator at
 * another, keeping all five identifying values as public fields.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "CrossPairException",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Unable to pair the manager '%s' at site '%s' to the replicator '%s' (%s) at site '%s'."
)
public class CrossPairException extends GenericServerException {
    public final String managerApiUrl;
    public final String managerSite;
    public final String replicatorApiUrl;
    public final String replicatorId;
    public final String replicatorSite;

    public CrossPairException(String managerApiUrl, String managerSite, String replicatorApiUrl, String replicatorId, String replicatorSite) {
        // The values are passed in the order of the message placeholders: manager URL, manager
        // site, replicator URL, replicator id (shown in parentheses), then replicator site.
        super(managerApiUrl, managerSite, replicatorApiUrl, replicatorId, replicatorSite);
        this.managerApiUrl = managerApiUrl;
        this.managerSite = managerSite;
        this.replicatorApiUrl = replicatorApiUrl;
        this.replicatorId = replicatorId;
        this.replicatorSite = replicatorSite;
    }
}
