package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Is thrown when no recovered VM can be found in a vApp after import.
 */
@Fault(httpStatus = 500, errorCode = "RecoveredVmNotFound", defaultMessage = "Could not find a recovered VM after import in vApp %s")
public class RecoveredVmNotFoundException extends GenericServerException{

    public final String vAppId;

    /**
     * HTTP 500. vAppId is the only argument and appears unquoted at the end of the message.
     */
    public RecoveredVmNotFoundException(String vAppId) {
        super(vAppId);
        this.vAppId = vAppId;
    }
}
