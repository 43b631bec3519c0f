package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * This exception is thrown if the data engine configuration is incompatible with the given peer site.
 */
@Fault(errorCode = "IncompatibleDataEngineConfiguration", httpStatus = 400,
        defaultMessage = "Incompatible data engine configuration with peer site '%s'.")
public class IncompatibleDataEngineConfigurationException extends GenericServerException {

    public final String peer;

    /**
     * peer fills the single %s placeholder and is also kept as a public field for callers.
     */
    public IncompatibleDataEngineConfigurationException(String peer) {
        super(new String[]{peer});
        this.peer = peer;
    }
}
