package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when Replication tracking vApp cannot be created.
 */
@Fault(errorCode = "FailedToComposeRTVApp",
        httpStatus = 500,
        defaultMessage = "Could not compose a RT vApp for vApp replication with id '%s.")
public class FailedToComposeRTVApp extends GenericServerException {

    /**
     * FailedToComposeRTVApp constructor.
     * @param vappReplicationId - the replication id
     */
    public FailedToComposeRTVApp(String vappReplicationId) {
        // The replication id fills the single %s in the message and is also kept in
        // vappReplicationId for callers to read.
        super(new String[] {vappReplicationId});
        this.vappReplicationId = vappReplicationId;
    }

    public final String vappReplicationId;
}
