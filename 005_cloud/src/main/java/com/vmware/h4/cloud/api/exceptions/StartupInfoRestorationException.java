/*
 * Reports a 500 error, code CouldNotRestoreStartupInfo, when startup info for a recovered VM in a
 * vApp cannot be restored.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 500,
        errorCode = "CouldNotRestoreStartupInfo",
        defaultMessage = "Failed to restore startup info for vApp: %s, VM: %s, replication: %s"
)
public class StartupInfoRestorationException extends GenericServerException {
    public final String recoveredVappName;
    public final String recoveredVmName;
    public final String recoveredReplicationId;

    public StartupInfoRestorationException(String recoveredVappName, String recoveredVmName, String recoveredReplicationId) {
        // vApp name, VM name and replication ID fill the three '%s' placeholders in that order,
        // and the fields keep the same values for callers.
        super(recoveredVappName, recoveredVmName, recoveredReplicationId);
        this.recoveredVappName = recoveredVappName;
        this.recoveredVmName = recoveredVmName;
        this.recoveredReplicationId = recoveredReplicationId;
    }
}
