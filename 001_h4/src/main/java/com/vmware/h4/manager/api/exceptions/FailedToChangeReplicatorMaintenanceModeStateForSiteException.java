/*
 * Exception for a failure to put a replicator in maintenance mode for a peer site, mapped to HTTP
 * 500.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 500,
    errorCode = "UnableToPutReplicatorInMaintenanceModeForSite",
    defaultMessage = "Unable to put replicator '%s' in maintenance mode for peer site '%s'."
)
public class FailedToChangeReplicatorMaintenanceModeStateForSiteException extends GenericServerException {

    public final String replicatorId;
    public final String site;

    public FailedToChangeReplicatorMaintenanceModeStateForSiteException(String replicatorId, String site) {
        // The arguments go to the superclass in the same order as the two placeholders: replicator
        // first, site second.
        super(replicatorId, site);
        this.replicatorId = replicatorId;
        this.site = site;
    }
}
