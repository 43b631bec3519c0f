package com.vmware.h4.replicator.api.exceptions.vim;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * VIM invalid power state fault.
 */
@Fault(errorCode = "VimInvalidPowerState", httpStatus = 500, defaultMessage = "Invalid VM power state in vCenter Server, current state: '%s', expected state: '%s'.")
public class InvalidVmPowerStateFault extends GenericServerException {
    /**
     * Constructor.
     *
     * @param existingState Current power state.
     * @param requestedState Expected power state.
     */
    public InvalidVmPowerStateFault(String existingState, String requestedState) {
        // The order must match the default message: the current state fills the first '%s' and the
        // expected state the second. Swapping the arguments would report the states the wrong way
        // round.
        super(existingState, requestedState);
        this.existingState = existingState;
        this.requestedState = requestedState;
    }

    /**
     * Current power state.
     */
    public final String existingState;

    /**
     * Expected power state.
     */
    public final String requestedState;
}
