/*
 * A warning carried as an exception type but mapped to HTTP 200. It reports that a source VM
 * already configured for replication was unconfigured and configured again.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_OK;

/**
 * SC_OK sets a success status, unlike every other fault here, so this describes an outcome that
 * completed rather than a refused request.
 */
@Fault(errorCode = "UnconfiguredStaleSourceVm", httpStatus = SC_OK,
        defaultMessage = "The source VM '%s' was already configured for replication, possibly by another " +
                "replication solution. The source VM is unconfigured and then re-configured.")
public class UnconfiguredStaleSourceVmWarning extends GenericServerException {
    public final String sourceVmMoId;

    /**
     * The managed object id fills the single '%s' in the message and is kept in sourceVmMoId.
     */
    public UnconfiguredStaleSourceVmWarning(String sourceVmMoId) {
        super(sourceVmMoId);
        this.sourceVmMoId = sourceVmMoId;
    }
}
