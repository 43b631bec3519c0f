/*
 * Reports with HTTP 500 that an existing pairing between a manager and a replicator could not be
 * broken. It holds the same five fields as CrossPairException.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "CrossUnpairException",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Unable to break pairing of manager '%s' at site '%s' to the replicator '%s' (%s) at site '%s'."
)
public class CrossUnpairException extends GenericServerException {
    public final String managerApiUrl;
    public final String managerSite;
    public final String replicatorApiUrl;
    public final String replicatorId;
    public final String replicatorSite;

    public CrossUnpairException(String managerApiUrl, String managerSite, String replicatorApiUrl, String replicatorId, String replicatorSite) {
        // Argument order must follow the message placeholders: manager URL and site, replicator
        // URL, replicator id in parentheses, then replicator site. Swapping any two would put them
        // in the wrong places in the text.
        super(managerApiUrl, managerSite, replicatorApiUrl, replicatorId, replicatorSite);
        this.managerApiUrl = managerApiUrl;
        this.managerSite = managerSite;
        this.replicatorApiUrl = replicatorApiUrl;
        this.replicatorId = replicatorId;
        this.replicatorSite = replicatorSite;
    }
}
