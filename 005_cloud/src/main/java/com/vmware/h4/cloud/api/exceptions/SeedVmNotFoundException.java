package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when no suitable seed VM can be found for a source VM.
 */
@Fault(httpStatus = 500, errorCode = "SeedVmNotFound", defaultMessage = "Couldn't find suitable seed VM for VM %s")
public class SeedVmNotFoundException extends GenericServerException{

    public final String sourceVmId;

    /**
     * HTTP 500. The source VM's id, not the seed's, fills the unquoted placeholder.
     */
    public SeedVmNotFoundException(String sourceVmId) {
        super(sourceVmId);
        this.sourceVmId = sourceVmId;
    }
}
