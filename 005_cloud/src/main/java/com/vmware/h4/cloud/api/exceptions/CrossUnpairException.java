/*
 * Reports a failure to break the pairing between a manager and a replicator as an HTTP 500 fault
 * with code CrossUnpairException, exposing the five identifying strings that fill its message.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "CrossUnpairException",
        httpStatus = 500,
        defaultMessage = "Unable to break pairing of manager '%s' at site '%s' to the replicator " +
                         "'%s' (%s) at site '%s'."
)
public class CrossUnpairException extends GenericServerException {

    public final String managerApiUrl;
    public final String managerSite;
    public final String replicatorApiUrl;
    public final String replicatorId;
    public final String replicatorSite;

    public CrossUnpairException(String managerApiUrl, String managerSite, String replicatorApiUrl,
            String replicatorId, String replicatorSite) {
        // Arguments follow the placeholder order of defaultMessage, so the replicator id lands in
        // the parentheses after the replicator URL; reordering them would garble the message.
        super(new String[] { managerApiUrl, managerSite, replicatorApiUrl, replicatorId,
                replicatorSite });
        this.managerApiUrl = managerApiUrl;
        this.managerSite = managerSite;
        this.replicatorApiUrl = replicatorApiUrl;
        this.replicatorId = replicatorId;
        this.replicatorSite = replicatorSite;
    }

}
